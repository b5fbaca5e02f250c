package unnamed;

import com.ralvotec.model.BackupSet;
import com.ralvotec.model.QuotaImpact;

/**
 * Computes the quota for the backup set as it stands, without proposing any change to it.
 */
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
        return AppContext2.INSTANCE.getBackupSetEditor().calculateQuotaImpact();
    }

    @Override
    protected void applyQuotaImpact(QuotaImpact quotaImpact) {
        AppContext2.INSTANCE.getBackupSetEditor().refreshCategories();
        // The sizes go onto the categories just refreshed from the editor.
        CategoryHelper.applyCategorySizes(AppContext2.INSTANCE.getBackupSetEditor().getCategories(), quotaImpact.getDetails());
    }

    @Override
    public BackupSet createBackupSet() {
        // No backup set is built here; callers get null.
        return null;
    }
}
