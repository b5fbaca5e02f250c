/*
 * Shared lifecycle for the save tasks. Subclasses supply the logger and task name used in the
 * messages. failed() logs the exception and shows the save-failed alert, and succeeded() logs and
 * unlocks the UI. The alert also unlocks the UI once shown, so a failure releases the UI lock as
 * well.
 */
package unnamed;

import javafx.concurrent.Task;

import org.apache.logging.log4j.Logger;

/**
 * An abstract parent class for save category-related tasks.
 *
 */
public abstract class SaveTask extends Task<Void> {

    protected abstract Logger getLogger();

    protected abstract String getTaskName();

    @Override
    protected void failed() {
        super.failed();
        // getLogger puts the entry under the subclass's own logger, and getTaskName identifies
        // which save failed.
        getLogger().error("Failed to execute " + getTaskName(), getException());
        showFailureDialog();
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        getLogger().trace("Succeeded " + getTaskName());
        AppContext.INSTANCE.unlockUi();
    }

    protected void showFailureDialog(){
        AppContext.INSTANCE.runOnUiThread(() -> {
            DevicesUnavailableAlert saveFailedAlert = new DevicesUnavailableAlert(ConfirmationReason.SAVE_FAILED, DevicesUnavailableAlert.InfoDialogType.ERROR);
            saveFailedAlert.show(AppContext.INSTANCE.getMainWindow());
            // Unlocked after the alert is shown; subclasses that call this on a false result
            // therefore unlock here and again in succeeded().
            AppContext.INSTANCE.unlockUi();
        });
    }
}
