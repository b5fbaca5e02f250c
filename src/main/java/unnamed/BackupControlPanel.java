/*
 * Drives the backup screen's reset, check-quota, save, backup and pause buttons and guards against
 * losing unsaved edits. The constructor binds each button's disabled state to the shared
 * unsavedChanges flag or to the backup service's in-progress property, then wires the click
 * handlers. Saving and quota checks run as tasks from subclass factories on daemon threads. Their
 * success handlers refresh the quota bar, start a backup or record the finished check. Navigation
 * and window close pass through the confirm methods, which prompt only after refreshQuotaDisplay
 * has armed requiresConfirmation and while unsaved changes exist.
 */
package unnamed;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Button;
import javafx.stage.WindowEvent;

/**
 * Subclasses supply the tasks and the discard logic and keep unsavedChanges up to date; overriding
 * onQuotaCheckSucceeded is optional.
 */
public abstract class BackupControlPanel implements BackupPanelListener {

    private final QuotaProgressBar quotaProgressBar;
    private final Button resetButton;
    private final Button checkQuotaButton;
    private final Button saveButton;
    private final Button backupButton;
    private final Button pauseBackupButton;
    /**
     * Shared edit flag: it enables Reset and Save through the bindings and gates both the save
     * step and the confirmation prompts; subclasses reach it through unsavedChangesProperty.
     */
    private final BooleanProperty unsavedChanges = new SimpleBooleanProperty();

    /**
     * Null before any check has succeeded, while a new check runs and after refreshQuotaDisplay;
     * only a succeeded task sets it.
     */
    private QuotaCheckTask lastCheckQuotaTask;
    // Set once the panel has been refreshed; only then are unsaved changes confirmed.
    private boolean requiresConfirmation = false;

    public BackupControlPanel(QuotaProgressBar quotaProgressBar, Button resetButton,
            Button checkQuotaButton, Button saveButton, Button backupButton, Button pauseBackupButton) {
        this.quotaProgressBar = quotaProgressBar;
        this.resetButton = resetButton;
        this.checkQuotaButton = checkQuotaButton;
        this.saveButton = saveButton;
        this.backupButton = backupButton;
        this.pauseBackupButton = pauseBackupButton;

        // Binding must come last, because bindControls reads every button field set above.
        bindControls();
    }

    private void bindControls() {

        // Reset and Save stay disabled until there are unsaved changes. Backup and Check Quota are
        // disabled while a backup runs and Pause while none runs, so exactly one of Backup and
        // Pause is enabled at a time.
        resetButton.disableProperty().bind(unsavedChanges.not());
        saveButton.disableProperty().bind(unsavedChanges.not());
        backupButton.disableProperty().bind(AppContext.INSTANCE.getBackupService()
                .getBackupInProgressProperty());
        pauseBackupButton.disableProperty().bind(AppContext.INSTANCE.getBackupService()
                .getBackupInProgressProperty().not());
        checkQuotaButton.disableProperty().bind(
                AppContext.INSTANCE.getBackupService().getBackupInProgressProperty());

        // Bring the correct button to the front depending on if the backup running
        AppContext.INSTANCE.getBackupService().getBackupInProgressProperty().addListener(
            (observable, oldValue, newValue) ->
                AppContext.INSTANCE.runOnUiThread(() -> {
                    // The scheduler sets this property from its own runner thread, so the button
                    // swap is posted to the UI thread. When the backup ends, the UI lock is
                    // released here, which undoes the lock taken by the Pause handler.
                    if (newValue.booleanValue()) {
                        pauseBackupButton.toFront();
                    } else {
                        backupButton.toFront();
                        AppContext.INSTANCE.unlockUi();
                    }
                })
        );

        // Reset only rebuilds the display and rearms the prompt; it does not call discardChanges.
        resetButton.setOnAction(event -> {
            refreshQuotaDisplay();
        });

        checkQuotaButton.setOnAction(event -> startQuotaCheck());

        // Save and Backup share one path, and the flag decides whether a backup follows the save.
        saveButton.setOnAction(event -> saveBackupSet(false));

        backupButton.setOnAction(event -> saveBackupSet(true));

        pauseBackupButton.setOnAction(event -> {

            // While the UI is locked, saveBackupSet ignores clicks; the in-progress listener
            // unlocks it once the backup stops.
            AppContext.INSTANCE.lockUi();

            // pauseBackup runs off the UI thread so the window is not blocked by it, and as a
            // daemon it does not keep the JVM alive.
            Thread pauseBackupThread = new Thread(() -> {
                AppContext.INSTANCE.getBackupService().pauseBackup();
            }, "PauseBackupThread");

            pauseBackupThread.setDaemon(true);
            pauseBackupThread.start();
        });
    }

    public BooleanProperty unsavedChangesProperty() {
        return unsavedChanges;
    }

    public QuotaProgressBar getQuotaProgressBar() {
        return quotaProgressBar;
    }

    public QuotaCheckTask getLastCheckQuotaTask() {
        return lastCheckQuotaTask;
    }

    /**
     * A check that fails never sets the field, so getLastCheckQuotaTask stays null until a later
     * check succeeds.
     */
    protected void startQuotaCheck() {

        // A QuotaCheckTask isn't finished until it sets itself to lastCheckQuotaTask.
        // Otherwise, a stale task may overwrite the current task.
        setLastCheckQuotaTask(null);

        QuotaCheckTask thisCheckQuotaTask = createQuotaCheckTask();

        thisCheckQuotaTask.setOnSucceeded(event -> {
            System.out.println("On Succeeded");

            // The task is recorded before the hook runs, so onQuotaCheckSucceeded can read the
            // result through getLastCheckQuotaTask.
            setLastCheckQuotaTask(thisCheckQuotaTask);

            onQuotaCheckSucceeded();
        });

        Thread thread = new Thread(thisCheckQuotaTask, "Check Quota Task");
        thread.setDaemon(true);
        thread.start();
    }

    protected void setLastCheckQuotaTask(QuotaCheckTask lastCheckQuotaTask) {
        this.lastCheckQuotaTask = lastCheckQuotaTask;
    }

    /**
     * There are four cases. A locked UI does nothing. With unsaved changes it saves first and acts
     * in the success handler. With no changes and backup true, the backup starts at once. With no
     * changes and backup false it does nothing, a case the disabled Save button normally prevents.
     */
    private void saveBackupSet(boolean backup) {
        // Nothing happens while another task has locked the window.
        if (AppContext.INSTANCE.isUiLocked()) {
            return;
        }

        if (unsavedChanges.get()) {
            SaveTask saveTask = createSaveTask();

            saveTask.setOnSucceeded(event -> {

                // The quota impact is reloaded before the refresh, so the bar shows the saved
                // set's figures.
                AppContext.INSTANCE.getBackupService().reloadQuotaImpact();

                refreshQuotaDisplay();

                if (backup) {
                    startBackupEngine();

                    // The second label, Pause Backup, pairs with SECONDARY here, which pauses at
                    // once. Any other result, the PRIMARY default included, opens the status
                    // window. The result is read right after show returns.
                    ConfirmationDialog backingUp = new ConfirmationDialog("SUCCESS",
                                    "Files are now backing up.\n" +
                                            "Click Status to view backup progress.",
                            false, "Close", "Pause Backup",
                                    InfoDialog.InfoDialogType.INFO, ConfirmationDialog.DialogResult.PRIMARY);
                    backingUp.show(AppContext.INSTANCE.getMainWindow());

                    if (backingUp.getResult() == ConfirmationDialog.DialogResult.SECONDARY) {
                        AppContext.INSTANCE.getBackupService().pauseBackup();
                    }
                    else {
                        AppContext.INSTANCE.getStatusWindow().show();
                    }
                }

                else {
                    InfoDialog success = new InfoDialog("Files will backup at the next scheduled backup.",
                                InfoDialog.InfoDialogType.INFO);
                    success.show(AppContext.INSTANCE.getMainWindow());
                }
            });

            Thread thread = new Thread(saveTask, "Save BackupSet Task");
            thread.setDaemon(true);

            // The lock is taken before the thread starts, so a second click during the save hits
            // the isUiLocked check and is ignored.
            AppContext.INSTANCE.lockUi();

            thread.start();
        }

        // If no changes have been made, skip saving.
        else if (backup) {
            startBackupEngine();

            ConfirmationDialog backingUp = new ConfirmationDialog("SUCCESS",
                    "Files are now backing up.\n" +
                            "Click Status to view backup progress.",
                    false, "Close", "Pause Backup",
                    InfoDialog.InfoDialogType.INFO, ConfirmationDialog.DialogResult.PRIMARY);
            backingUp.show(AppContext.INSTANCE.getMainWindow());

            if (backingUp.getResult() == ConfirmationDialog.DialogResult.SECONDARY) {
                AppContext.INSTANCE.getBackupService().pauseBackup();
            }
            else {
                AppContext.INSTANCE.getStatusWindow().show();
            }
        }
    }

    private void startBackupEngine() {

        // Pass the request to the backup manager.
        AppContext.INSTANCE.getBackupService().startBackup();
    }

    /**
     * Called by Reset and after each save. It picks the front button the same way the listener
     * does, arms requiresConfirmation, drops the last quota check and redraws the bar with the
     * UNKNOWN status, the current quota impact and the quota limit.
     */
    public void refreshQuotaDisplay() {
        // Bring the correct button to the front depending on if the backup running
        if (AppContext.INSTANCE.getBackupService().getBackupInProgressProperty().get()) {
            pauseBackupButton.toFront();
        }
        else {
            backupButton.toFront();
        }

        requiresConfirmation = true;

        setLastCheckQuotaTask(null);

        quotaProgressBar.update(QuotaStatus.UNKNOWN.getLabel(),
                AppContext.INSTANCE.getBackupService().getQuotaImpact(),
                BackupSetController.INSTANCE.getQuotaLimitProperty().getValue());
    }

    /**
     * The callback returns confirmNavigation's answer, which is true when navigation may go ahead.
     */
    public void registerComponent(ComponentHolder<ActionCallback> component) {
        component.getCallbacks().register(() -> confirmNavigation(ConfirmationReason.UNSAVED_CHANGES));
    }

    /**
     * When the user declines, consuming the close request keeps the window open.
     */
    public void onWindowClose(WindowEvent event) {
        if (!confirmClose(ConfirmationReason.UNSAVED_CHANGES)) {
            event.consume();
        }
    }

    /**
     * Example: after a refresh the user edits, so unsavedChanges is true, then navigates. Choosing
     * SECONDARY returns false and keeps the edits. Any other choice discards them and clears
     * requiresConfirmation, so no prompt appears again until the next refresh.
     */
    protected boolean confirmNavigation(ConfirmationReason reason) {
        if (requiresConfirmation && unsavedChanges.get()) {
            ConfirmationDialog confirmationDialog = new ConfirmationDialog(reason, false);
            confirmationDialog.show(AppContext.INSTANCE.getMainWindow());

            if (confirmationDialog.getResult() == ConfirmationDialog.DialogResult.SECONDARY) {
                return false;
            }
            else {
                discardChanges();
                requiresConfirmation = false;
            }
        }

        return true;
    }

    /**
     * Gives the same prompt and outcomes as confirmNavigation, for the window close request.
     */
    protected boolean confirmClose(ConfirmationReason reason) {
        if (requiresConfirmation && unsavedChanges.get()) {
            ConfirmationDialog confirmationDialog = new ConfirmationDialog(reason, false);
            confirmationDialog.show(AppContext.INSTANCE.getMainWindow());

            if (confirmationDialog.getResult() == ConfirmationDialog.DialogResult.SECONDARY) {
                return false;
            }
            else {
                discardChanges();
                requiresConfirmation = false;
            }
        }

        return true;
    }

    /**
     * Runs after lastCheckQuotaTask is set on success; it does nothing by default.
     */
    protected void onQuotaCheckSucceeded() {}

    /**
     * Called when the user accepts a prompt from confirmNavigation or confirmClose.
     */
    protected abstract void discardChanges();
    /**
     * Each result is started on its own daemon thread by startQuotaCheck or saveBackupSet.
     */
    protected abstract QuotaCheckTask createQuotaCheckTask();
    protected abstract SaveTask createSaveTask();
}
