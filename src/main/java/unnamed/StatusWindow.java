package unnamed;

import com.ralvotec.model.BackupEvent;
import com.ralvotec.model.QuotaImpact;

import java.text.DateFormat;
import java.util.Date;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The status window of the console. It receives the backup events of the service and shows the
 * last one: the backup state, the next backup time, until when backups are paused, the file being
 * processed and the quota impact. Its Backup Now button starts a backup.
 */
public class StatusWindow implements BackupEventSource.BackupEventHandler {

    private static final Logger LOGGER = LogManager.getLogger(StatusWindow.class);

    private final Stage stage = new Stage();
    private final Label stateLabel = new Label();
    private final Label nextBackupLabel = new Label();
    private final Label pausedUntilLabel = new Label();
    private final Label currentFileLabel = new Label();
    private final Label quotaImpactLabel = new Label();
    private final Button backupNowButton = new Button("Backup Now");

    /**
     * Volatile because events arrive on messaging threads and are shown on the UI thread.
     */
    private volatile BackupEvent lastEvent;

    /**
     * Builds the window; on the UI thread, once the backup service is in the context.
     */
    public StatusWindow() {
        final GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(8);
        grid.setPadding(new Insets(16));
        grid.addRow(0, new Label("State:"), stateLabel);
        grid.addRow(1, new Label("Next backup:"), nextBackupLabel);
        grid.addRow(2, new Label("Paused until:"), pausedUntilLabel);
        grid.addRow(3, new Label("Current file:"), currentFileLabel);
        grid.addRow(4, new Label("Quota impact:"), quotaImpactLabel);
        grid.add(backupNowButton, 1, 5);

        // The names keep their width; the values get a fixed width, so a long file path is cut
        // short instead of pushing the window wider.
        final ColumnConstraints names = new ColumnConstraints();
        names.setMinWidth(Region.USE_PREF_SIZE);
        final ColumnConstraints values = new ColumnConstraints(440);
        grid.getColumnConstraints().addAll(names, values);

        // A backup can only be started while none runs.
        backupNowButton.disableProperty().bind(
                AppContext.INSTANCE.getBackupService().getBackupInProgressProperty());
        backupNowButton.setOnAction(event -> backUpNow());

        stage.setTitle("Backup Status");
        stage.setScene(new Scene(grid));
    }

    /**
     * Shows the window, or brings it to the front when it is already showing.
     */
    public void show() {
        stage.show();
        stage.toFront();
    }

    /**
     * Shows the last event again. Runs on the UI thread.
     */
    public void refresh() {
        final BackupEvent event = lastEvent;
        if (event != null) {
            display(event);
        }
    }

    /**
     * Keeps the event and, on the UI thread, sets the service's backup-in-progress flag from it and
     * shows it.
     */
    @Override
    public void onBackupEvent(BackupEvent event) {
        LOGGER.trace("Backup event: {}", event);
        lastEvent = event;
        Platform.runLater(() -> {
            AppContext.INSTANCE.getBackupService().getBackupInProgressProperty()
                    .set(event.getBackupOperationInProgress());
            display(event);
        });
    }

    private void backUpNow() {
        final Thread thread = new Thread(new BackupNowTask(), "Backup Now Task");
        thread.setDaemon(true);
        thread.start();
    }

    private void display(BackupEvent event) {
        final long now = System.currentTimeMillis();
        final boolean paused = event.getResumeBackupTimestamp() > now;

        String state = event.getBackupOperationInProgress() ? "Backing up" : paused ? "Paused" : "Idle";
        if (event.getMarkingFailedBackup()) {
            state += " (the last backup failed)";
        } else if (event.getMarkingWarningBackup()) {
            state += " (the last backup has warnings)";
        }
        stateLabel.setText(state);

        nextBackupLabel.setText(event.getNextBackupTimestamp() > 0
                ? formatTime(event.getNextBackupTimestamp()) : "Not scheduled");
        pausedUntilLabel.setText(paused ? formatTime(event.getResumeBackupTimestamp()) : "Not paused");
        currentFileLabel.setText(event.getBackupOperationInProgress() && event.getFilePath() != null
                ? event.getFilePath() : "-");

        final QuotaImpact quotaImpact = event.getQuotaImpact();
        quotaImpactLabel.setText(quotaImpact == null ? "Unknown"
                : quotaImpact.getPendingFiles() + " files pending, "
                        + QuotaProgressBar.formatBytes(quotaImpact.getPendingUploadSize()) + " to upload, "
                        + QuotaProgressBar.formatBytes(quotaImpact.getPendingRemoveSize()) + " to remove");
    }

    private static String formatTime(long timestamp) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(timestamp));
    }
}
