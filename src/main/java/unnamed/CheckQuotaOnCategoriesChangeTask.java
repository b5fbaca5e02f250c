/*
 * Checks quota against the categories the browser currently includes. The included list is copied
 * once at construction and the backup service scans that copy in computeQuotaImpact. The result
 * then goes to the progress bar and the category sizes on the UI thread. createBackupSet builds
 * its set from the same copy, so the scanned categories and the offered backup set match even if
 * the browser selection changes while the task runs.
 */
package unnamed;

import com.ralvotec.model.BackupSet;
import com.ralvotec.model.Category;
import com.ralvotec.model.QuotaImpact;

import java.util.ArrayList;
import java.util.List;

public class CheckQuotaOnCategoriesChangeTask extends QuotaCheckTask {
    private static final String TASK_NAME = "Check Quota on Categories Change";
    private final CategoriesBrowser categoriesBrowser;
    /**
     * Private copy taken at construction; computeQuotaImpact and createBackupSet both read it
     * instead of the live browser list.
     */
    private final List<Category> categories;

    public CheckQuotaOnCategoriesChangeTask(QuotaProgressBar quotaProgressBar, CategoriesBrowser categoriesBrowser) {
        super(quotaProgressBar);

        this.categoriesBrowser = categoriesBrowser;

        // snapshot of the included categories at the time this task was created
        categories = new ArrayList<>(categoriesBrowser.getIncludedCategories());

    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }

    @Override
    protected QuotaImpact computeQuotaImpact() {
        return AppContext.INSTANCE.getBackupService().scanCategories(categories);
    }

    @Override
    protected void applyQuotaImpact(QuotaImpact quotaImpact) {
        AppContext.INSTANCE.runOnUiThread(() -> {
            // The progress bar uses the QuotaStatus.INSTANCE label and the quota limit value read
            // at the moment the lambda runs.
            getQuotaProgressBar().update(
                    QuotaStatus.INSTANCE.getLabel(),
                    quotaImpact,
                    BackupSetController.INSTANCE.getQuotaLimitProperty().getValue());

            // Sizes go onto the browser's included categories as they are when this runs, not onto
            // the snapshot; excluded categories get null details.
            CategoryHelper.applyCategorySizes(categoriesBrowser.getIncludedCategories(), quotaImpact.getDetails());
            CategoryHelper.applyCategorySizes(categoriesBrowser.getExcludedCategories(), null);
        });
    }

    @Override
    public BackupSet createBackupSet() {
        BackupSet backupSet = new BackupSet();
        backupSet.getCategories().addAll(categories);
        return backupSet;
    }
}
