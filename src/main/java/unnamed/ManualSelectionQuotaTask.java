/*
 * Quota check for a manual file selection. The constructor stores a copy of the given scan domain,
 * computeQuotaImpact asks the backup service to scan it, and applyQuotaImpact shows the result on
 * the quota bar with the manual-selection label and the current quota limit. createBackupSet wraps
 * the same domain in a single manual-selection category.
 */
package unnamed;

import com.ralvotec.model.QuotaImpact;
import com.ralvotec.model.ScanDomain;
import com.ralvotec.model.BackupSet;

/**
 * Creates a pending backupset for manual selection, and checks whether it would fit into the quota or not.
 */
public class ManualSelectionQuotaTask extends QuotaCheckTask {

    private static final String TITLE = "Check Quota on Manual Selection Change";
    private final ScanDomain manualSelection;

    public ManualSelectionQuotaTask(QuotaProgressBar quotaProgressBar, ScanDomain manualSelection) {
        super(quotaProgressBar);
        // Holds the result of ScanDomains.copy rather than the caller's object, so the scan and
        // createBackupSet both work on the domain as it was at construction.
        this.manualSelection = ScanDomains.copy(manualSelection);
    }

    @Override
    protected String getTaskName() {
        return TITLE;
    }

    @Override
    protected QuotaImpact computeQuotaImpact() {
        return AppContext.INSTANCE.getBackupService().scanManualSelection(manualSelection);
    }

    @Override
    protected void applyQuotaImpact(QuotaImpact quotaImpact) {
        // The quota bar is a UI control, while this runs on the task's background thread, so the
        // update is posted to the UI thread.
        AppContext.INSTANCE.runOnUiThread(() -> getQuotaProgressBar().update(
                QuotaStatus.MANUAL_SELECTION.getLabel(), quotaImpact,
                BackupSetController.INSTANCE.getQuotaLimitProperty().getValue()));
    }

    @Override
    public BackupSet createBackupSet() {
        BackupSet backupSet = new BackupSet();
        backupSet.getCategories().add(CategoryHelper.createManualSelectionCategory(manualSelection));
        return backupSet;
    }

}
