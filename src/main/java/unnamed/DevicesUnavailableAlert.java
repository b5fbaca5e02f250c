package unnamed;

/**
 * The error alert for a backup or storage request that could not be carried out, and the
 * "back up now" request that leads to it when the service refuses.
 */
public class DevicesUnavailableAlert extends InfoDialog {

    public DevicesUnavailableAlert(ConfirmationReason reason, InfoDialogType type) {
        super(reason.getTitle(), reason.getMessage(), false, type);
    }

    public DevicesUnavailableAlert(String message, InfoDialogType type) {
        super(message, type);
    }

    /**
     * Asks the context's backup service to start a backup. Blocks while the service answers, so it
     * runs off the UI thread.
     *
     * @throws IllegalStateException when the service refuses to start the backup
     */
    public static void backUpNow(AppContext context) {
        if (!context.getBackupService().startBackup()) {
            throw new IllegalStateException("The backup service refused to start a backup.");
        }
    }
}
