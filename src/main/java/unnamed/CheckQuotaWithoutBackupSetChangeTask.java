/*
 * Checks quota against the backup set the backup service already holds, with no new category
 * selection. scanBackupSet computes the impact. The service then reloads its categories before the
 * progress bar and the included-category sizes are updated on the UI thread.
 */
package unnamed;

import com.ralvotec.model.BackupSet;
import com.ralvotec.model.QuotaImpact;

public class CheckQuotaWithoutBackupSetChangeTask extends QuotaCheckTask {
    private static final String TASK_NAME = "Check Quota on Without Backup Set Change";

    public CheckQuotaWithoutBackupSetChangeTask(QuotaProgressBar quotaProgressBar) {
        super(quotaProgressBar);
    }

    @Override
    protected String getTaskName() {
        return TASK_NAME;
    }

    @Override
    protected QuotaImpact computeQuotaImpact() {
        return AppContext.INSTANCE.getBackupService().scanBackupSet();
    }

    @Override
    protected void applyQuotaImpact(QuotaImpact quotaImpact) {
        // This reload runs on the calling thread before the UI update is queued.
        AppContext.INSTANCE.getBackupService().reloadCategories();
        // Updates the progress bar on the UI thread; the sizes go onto the categories just
        // reloaded from the backup service.
        AppContext.INSTANCE.runOnUiThread(() -> {
            getQuotaProgressBar().update(QuotaStatus.BACKUP_SET.getLabel(), quotaImpact,
                    BackupSetController.INSTANCE.getQuotaLimitProperty().getValue());
            CategoryHelper.applyCategorySizes(AppContext.INSTANCE.getBackupService().getIncludedCategories(), quotaImpact.getDetails());
        });
    }

    /**
     * Returns null because no selection is involved; callers of createBackupSet on a
     * QuotaCheckTask must allow for a null set.
     */
    @Override
    public BackupSet createBackupSet() {
        return null;
    }
}
