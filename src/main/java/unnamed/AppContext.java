package unnamed;

import com.ralvotec.behavior.messaging.MessageBus;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * The program's context: the message bus and the backup service of the running program
 * ({@link BackupServiceImpl} in the service, {@link BackupServiceClient} in the console), and in the
 * console the main window and the status window. {@link Main} fills it at start.
 */
public enum AppContext {
    INSTANCE;

    private volatile MessageBus messageBus;
    private volatile BackupService backupService;

    public MessageBus getMessageBus() {
        return messageBus;
    }

    public void setMessageBus(MessageBus messageBus) {
        this.messageBus = messageBus;
    }

    public BackupService getBackupService() {
        return backupService;
    }

    public void setBackupService(BackupService backupService) {
        this.backupService = backupService;
    }

    /**
     * The console's main window, the owner of its dialogs.
     */
    public Stage getMainWindow() {
        return ConsoleWindow.getStage();
    }

    /**
     * The console's status window.
     */
    public StatusWindow getStatusWindow() {
        return ConsoleWindow.getStatusWindow();
    }

    /**
     * Shows the last event in the status window again, on the UI thread.
     */
    public void refreshStatus() {
        runOnUiThread(() -> getStatusWindow().refresh());
    }

    /**
     * Queues the runnable on the JavaFX application thread.
     */
    public void runOnUiThread(Runnable runnable) {
        Platform.runLater(runnable);
    }

    /**
     * Disables the main window's content, on the UI thread. Locking a locked window changes nothing.
     */
    public void lockUi() {
        runOnUiThread(() -> getMainWindow().getScene().getRoot().setDisable(true));
    }

    /**
     * Enables the main window's content again, on the UI thread. Unlocking an unlocked window
     * changes nothing.
     */
    public void unlockUi() {
        runOnUiThread(() -> getMainWindow().getScene().getRoot().setDisable(false));
    }

    /**
     * Whether the main window's content is disabled; false when there is no window.
     */
    public boolean isUiLocked() {
        Stage window = getMainWindow();
        return window != null && window.getScene() != null && window.getScene().getRoot().isDisabled();
    }
}
