/*
 * Runs an immediate backup off the UI thread as a JavaFX Task by handing the app context to
 * DevicesUnavailableAlert.backUpNow. On success the app status is refreshed. On failure the error
 * is logged, an error alert about unavailable devices is shown over the main window, and then the
 * status is refreshed.
 */
package unnamed;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackupNowTask extends Task<Void> {
    private static final Logger LOGGER = LogManager.getLogger(BackupNowTask.class);

    @Override
    protected Void call() throws Exception {
        LOGGER.trace("Backing up now.");

        DevicesUnavailableAlert.backUpNow(AppContext.INSTANCE);

        return null;
    }

    /**
     * JavaFX calls failed() and succeeded() on the application thread once the task has reached
     * that final state.
     */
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
        AppContext.INSTANCE.refreshStatus();
    }

    private void notifyDevicesUnavailable() {
        // The alert is built and shown inside runOnUiThread, and the status refresh comes only
        // after it has been shown.
        AppContext.INSTANCE.runOnUiThread(() -> {
            DevicesUnavailableAlert devicesUnavailableAlert = new DevicesUnavailableAlert(
                    ConfirmationReason.DEVICES_UNAVAILABLE,
                    DevicesUnavailableAlert.InfoDialogType.ERROR
            );
            devicesUnavailableAlert.show(AppContext.INSTANCE.getMainWindow());
            AppContext.INSTANCE.refreshStatus();
        });
    }
}
