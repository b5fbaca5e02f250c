package unnamed;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ties the local file browser to the manual selection, using the navigator's scan-domain changes
 * as the unsaved-changes flag.
 */
public class LocalFilesManagementController extends BackupControlPanel implements LocalFilesPanelController {

    private static final Logger LOGGER = LogManager.getLogger(LocalFilesManagementController.class);

    private final ScanDomainNavigator localFilesChecker;
    private final LocalFileBrowser localFileBrowser;

    public LocalFilesManagementController(LocalFileBrowser localFileBrowser,
            QuotaProgressBar quotaProgressBar,
            Button resetButton, Button checkQuotaButton, Button saveButton, Button backupButton, Button pauseBackupButton) {
        super(quotaProgressBar, resetButton, checkQuotaButton, saveButton, backupButton, pauseBackupButton);

        this.localFilesChecker = new ScanDomainNavigator(localFileBrowser);
        this.localFileBrowser = localFileBrowser;

        bindControls();
    }

    private void bindControls() {
        final ObservableValue<Boolean> disableLocalFilesNavigation
                = AppContext.INSTANCE.getBackupService().getBackupInProgressProperty();

        // The browser stays disabled for as long as a backup is in progress.
        localFileBrowser.disableProperty().bind(disableLocalFilesNavigation);
    }

    @Override
    public void refreshQuotaDisplay() {
        super.refreshQuotaDisplay();
        unsavedChangesProperty().unbind();
        // Any earlier binding is dropped first so the flag follows only this navigator.
        unsavedChangesProperty().bind(localFilesChecker.scanDomainChangedProperty());

        localFilesChecker
                .setScanDomain(ScanDomains.copy(AppContext.INSTANCE.getBackupService().getManualSelection()));
    }

    @Override
    protected void discardChanges() {
        // A bound property cannot be set, so it is unbound before being cleared.
        unsavedChangesProperty().unbind();
        unsavedChangesProperty().set(false);
        localFilesChecker.clear();
    }

    @Override
    protected QuotaCheckTask createQuotaCheckTask() {
        // With unsaved changes, the quota is checked against the edited scan domain rather than
        // the saved one.
        final QuotaCheckTask checkQuotaTask
                = unsavedChangesProperty().get()
                        ? new ManualSelectionQuotaTask(getQuotaProgressBar(), localFilesChecker.getDomainState().getScanDomain())
                        : new CheckQuotaWithoutBackupSetChangeTask(getQuotaProgressBar());
        return checkQuotaTask;
    }

    @Override
    protected SaveTask createSaveTask() {
        final SaveTask saveTask
                = new SaveManualSelectionTask(localFilesChecker,
                        getLastCheckQuotaTask() == null
                                ? null : getLastCheckQuotaTask().createBackupSet());
        return saveTask;
    }
}
