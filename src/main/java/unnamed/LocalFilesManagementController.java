/*
 * Drives the local-files tab, where the user edits the manual selection through a navigator
 * wrapped around the file browser. Each refresh rebinds the inherited unsaved-changes flag to the
 * navigator's changed property and loads the service's manual selection into it. That flag picks
 * which quota-check task runs, and the save task takes the navigator plus any backup set from the
 * last check.
 */
package unnamed;

import javafx.scene.control.Button;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalFilesManagementController extends BackupControlPanel implements LocalFilesPanelController {

    private static final Logger LOGGER = LogManager.getLogger(LocalFilesManagementController.class);

    private final ScanDomainNavigator scanDomainNavigator;
    private final LocalFileBrowser localFileBrowser;

    public LocalFilesManagementController(LocalFileBrowser localFileBrowser,
            QuotaProgressBar quotaProgressBar,
            Button resetButton, Button checkQuotaButton, Button saveButton, Button backupButton, Button pauseBackupButton) {
        super(quotaProgressBar, resetButton, checkQuotaButton, saveButton, backupButton, pauseBackupButton);

        this.scanDomainNavigator = new ScanDomainNavigator(localFileBrowser);
        this.localFileBrowser = localFileBrowser;

        bindControls();
    }

    private void bindControls() {
        // The browser is disabled for as long as the service reports a backup in progress.
        localFileBrowser.disableProperty().bind(AppContext.INSTANCE.getBackupService().getBackupInProgressProperty());
    }

    @Override
    public void refreshQuotaDisplay() {
        super.refreshQuotaDisplay();
        unsavedChangesProperty().unbind();
        unsavedChangesProperty().bind(scanDomainNavigator.scanDomainChangedProperty());

        // The service reloads the manual selection from its file on each getManualSelection call.
        scanDomainNavigator
                .setScanDomain(ScanDomains.copy(AppContext.INSTANCE.getBackupService().getManualSelection()));
    }

    @Override
    protected void discardChanges() {
        unsavedChangesProperty().unbind();
        unsavedChangesProperty().set(false);
        // The navigator is cleared only after the flag is unbound and reset.
        scanDomainNavigator.clear();
    }

    @Override
    protected QuotaCheckTask createQuotaCheckTask() {
        // With unsaved changes the quota is checked against the navigator's current scan domain.
        return unsavedChangesProperty().get()
                        ? new ManualSelectionQuotaTask(getQuotaProgressBar(), scanDomainNavigator.getDomainState().getScanDomain())
                        : new CheckQuotaWithoutBackupSetChangeTask(getQuotaProgressBar());
    }

    @Override
    protected SaveTask createSaveTask() {
        return new SaveManualSelectionTask(scanDomainNavigator,
                        getLastCheckQuotaTask() == null
                                ? null : getLastCheckQuotaTask().createBackupSet());
    }
}
