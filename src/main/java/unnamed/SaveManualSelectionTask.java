/*
 * Saves the file browser's current scan domain as the manual selection. It tells the service to
 * reuse the last scanned pending backup set when that set's manual-selection domain equals the
 * current one. On success the browser is given a copy of its own domain on the UI thread; a false
 * result shows the save-failed alert.
 */
package unnamed;

import com.ralvotec.model.BackupSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A task for storing current manual selection as a backupset.
 *
 */
public class SaveManualSelectionTask extends SaveTask {

    private static final Logger LOGGER = LogManager.getLogger(SaveManualSelectionTask.class);
    public static final String TITLE = "Save Manual Selection";
    private final BackupSet lastScannedBackupSet;    
    private final FileBrowserController fileBrowserController;

    public SaveManualSelectionTask(FileBrowserController fileBrowserController, BackupSet lastScannedBackupSet) {
        this.fileBrowserController = fileBrowserController;
        this.lastScannedBackupSet = lastScannedBackupSet; 
    }

    @Override
    protected Void call() throws Exception {        
               
        // True only when a scanned set exists and ScanDomains.areEqual finds its manual-selection
        // domain identical to the browser's current domain; any difference forces a new set.
        boolean usePendingBackupSet = lastScannedBackupSet != null && ScanDomains.areEqual(fileBrowserController.getDomainState().getScanDomain(),CategoryHelper.getManualSelectionScanDomain(lastScannedBackupSet));
        
		LOGGER.trace("{} started for {}, using pending backupset: {}", TITLE,
				fileBrowserController.getDomainState().getScanDomain(),
				usePendingBackupSet);
        // The domain is read again here, after the comparison, so an edit made in between would be
        // saved with a flag computed for the old domain.
        if(AppContext.INSTANCE.getBackupService().saveManualSelection(fileBrowserController.getDomainState().getScanDomain(), usePendingBackupSet)){
            // Resets the browser with a copy of its current domain, posted to the UI thread
            // because call runs in the background.
            AppContext.INSTANCE.runOnUiThread(() -> fileBrowserController.setScanDomain(ScanDomains.copy(fileBrowserController.getDomainState().getScanDomain())));
        } else {
            showFailureDialog();
        }
        
        return null;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected String getTaskName() {
        return TITLE;
    }

}
