package unnamed;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the backup off the UI thread; any exception from backUpNow ends in the devices-unavailable
 * error dialog.
 */
public class BackupNowTask extends Task<Void> {
    private static final Logger LOGGER = LogManager.getLogger(QuotaCheckTask.class);

    @Override
    protected Void call() throws Exception {
        LOGGER.trace("Backing up now.");

        DevicesUnavailableAlert.backUpNow(AppContext2.INSTANCE);

        return null;
    }

    @Override
    protected void failed() {
        super.failed();

        LOGGER.error("Failed to execute the Backup Now Task", getException());

        notifyDevicesUnavailable();
    }

    @Override
    protected void succeeded() {
        super.succeeded();

        LOGGER.trace("Backup Now Task done");
        AppContext2.INSTANCE.refreshStatus();
    }

    private void notifyDevicesUnavailable() {
        // The alert and the status refresh must run on the UI thread, hence runLater.
        AppContext2.INSTANCE.runLater(() -> {
            DevicesUnavailableAlert confirmationAlert = new DevicesUnavailableAlert(
                    ConfirmationReason.DEVICES_UNAVAILABLE,
                    DevicesUnavailableAlert.InfoDialogType.ERROR
            );
            confirmationAlert.showOn(AppContext2.INSTANCE.getMainWindow());
            AppContext2.INSTANCE.refreshStatus();
        });
    }
}
