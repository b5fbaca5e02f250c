/*
 * Base for background quota checks run as JavaFX Tasks. call shows the storage-check dialog, asks
 * the subclass for a QuotaImpact, and hands a non-null result to applyQuotaImpact. Cancellation is
 * checked before and after the computation, so a cancelled task returns without applying anything.
 * Either dialog cancels the task if it ends with CANCEL while the task is still running. On
 * success both dialogs are closed; on cancel a scan cancellation runs on a separate thread; on
 * failure an error alert is shown, with a too-many-files message for OutOfMemoryError.
 */
package unnamed;

import com.ralvotec.model.QuotaImpact;
import com.ralvotec.model.BackupSet;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates a pending backupset based on the selected scan domain, and checks whether it would fit into the quota or not.
 *
 */
public abstract class QuotaCheckTask extends Task<Void> {
    private static final Logger LOGGER = LogManager.getLogger(QuotaCheckTask.class);

    /**
     * Shown while computeQuotaImpact runs; subclasses close it through getStorageCheckDialog once
     * they move on to loading.
     */
    private final ProgressDialog storageCheckDialog = new ProgressDialog(
            "CHECKING STORAGE", "FileHopper is currently checking your storage.\nThis process could take several minutes. Please wait...", false, InfoDialog.InfoDialogType.WARNING, true);
    private final ProgressDialog loadingDialog = new ProgressDialog("Please be patient, loading items", false);
    private final QuotaProgressBar quotaProgressBar;  

    public QuotaCheckTask(QuotaProgressBar quotaProgressBar) {
        this.quotaProgressBar = quotaProgressBar;
    }

    @Override
    protected Void call() throws Exception {
        LOGGER.trace("Started {}", getTaskName());
        showStorageCheckDialog();

        if (isCancelled()) {
            return null;
        }

        final QuotaImpact quotaImpact = computeQuotaImpact();

        LOGGER.trace("{} result {}", getTaskName(), quotaImpact);
        
        if (isCancelled()) {
            return null;
        }

        // A null impact is treated as an error, so the task goes to failed() and shows the
        // devices-unavailable alert.
        if (quotaImpact == null) {
            throw new IllegalStateException("Unexpected error while scanning or processing scan results.");
        }

        applyQuotaImpact(quotaImpact);
        return null;
    }

    protected abstract String getTaskName();

    protected abstract QuotaImpact computeQuotaImpact();

    protected abstract void applyQuotaImpact(QuotaImpact quotaImpact);

    /**
     * Lets callers build the backup set that this check describes.
     */
    public abstract BackupSet createBackupSet();

    public QuotaProgressBar getQuotaProgressBar() {
        return quotaProgressBar;
    }

    protected void showStorageCheckDialog() {
        AppContext.INSTANCE.runOnUiThread(() -> {
            storageCheckDialog.show(AppContext.INSTANCE.getMainWindow());

            ProgressDialog.Answer answer = storageCheckDialog.getAnswer();
            // The isDone check stops a CANCEL answer that comes after the task has finished, such
            // as the one the failure alerts set, from calling cancel().
            if (answer == ProgressDialog.Answer.CANCEL && !isDone()) {
                cancel();
            }
        });
    }

    protected void showLoadingDialog() {
        AppContext.INSTANCE.runOnUiThread(() -> {
            loadingDialog.show(AppContext.INSTANCE.getMainWindow());

            ProgressDialog.Answer answer = loadingDialog.getAnswer();
            if (answer == ProgressDialog.Answer.CANCEL && !isDone()) {
                cancel();
            }
        });
    }

    public ProgressDialog getStorageCheckDialog() {
        return storageCheckDialog;
    }

    @Override
    protected void cancelled() {
        super.cancelled();
        LOGGER.warn("Scan cancelled by user.");
        // JavaFX runs cancelled() on the UI thread, so the service call is moved to its own
        // thread. The UI is locked for the duration, and finally unlocks it even if cancelScan
        // throws.
        final Thread cancelScanThread = new Thread(() -> {
            AppContext.INSTANCE.lockUi();
            try {
                AppContext.INSTANCE.getBackupService().cancelScan();
            } finally {
                AppContext.INSTANCE.unlockUi();
            }
        }, "Cancel Scan Thread");
        cancelScanThread.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler());
        // Daemon, so a slow cancellation does not keep the JVM alive at exit; the handler logs any
        // uncaught exception.
        cancelScanThread.setDaemon(true);
        cancelScanThread.start();
    }

    @Override
    protected void failed() {
        super.failed();
        LOGGER.error("Failed to execute the Check Quota Task", getException());
        // OutOfMemoryError selects the too-many-files alert; every other failure, including the
        // null-impact exception, shows the devices-unavailable alert.
        if(getException() instanceof OutOfMemoryError){
        	showTooManyFilesError();
        }else{
        	showDevicesUnavailable();
        }
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        LOGGER.trace("Check Quota Task done");

        // Both dialogs are answered with CLOSE, because a subclass may have opened the loading
        // dialog too.
        this.storageCheckDialog.setAnswer(ProgressDialog.Answer.CLOSE);
        this.loadingDialog.setAnswer(ProgressDialog.Answer.CLOSE);
    }

    private void showDevicesUnavailable() {
        AppContext.INSTANCE.runOnUiThread(() -> {
            DevicesUnavailableAlert devicesUnavailable = new DevicesUnavailableAlert(ConfirmationReason.DEVICES_UNAVAILABLE, DevicesUnavailableAlert.InfoDialogType.ERROR);
            devicesUnavailable.show(AppContext.INSTANCE.getMainWindow());
            // CANCEL is set after the alert, and it arrives once the task is done, so it closes
            // the dialogs without cancelling anything.
            this.storageCheckDialog.setAnswer(ProgressDialog.Answer.CANCEL);
            this.loadingDialog.setAnswer(ProgressDialog.Answer.CANCEL);
        });
    }
    
    private void showTooManyFilesError() {
        AppContext.INSTANCE.runOnUiThread(() -> {
            DevicesUnavailableAlert tooManyFilesAlert = new DevicesUnavailableAlert("This backup set contains too many files.", DevicesUnavailableAlert.InfoDialogType.ERROR);
            tooManyFilesAlert.show(AppContext.INSTANCE.getMainWindow());
            this.storageCheckDialog.setAnswer(ProgressDialog.Answer.CANCEL);
            this.loadingDialog.setAnswer(ProgressDialog.Answer.CANCEL);
        });
    }
    
}
