/*
 * Backup task named "Unscheduled Backup Task" whose settings are built in code rather than loaded,
 * so on-demand runs do not read stored settings.
 */
package unnamed;

import com.ralvotec.model.BackupSettings;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task that executes unscheduled backup set tasks.
 *
 */
public class UnscheduledBackupTask extends BackupTask {

    private static final Logger LOGGER = LogManager.getLogger(UnscheduledBackupTask.class);
    public static final String UNSCHEDULED_BACKUP_TASK_NAME = "Unscheduled Backup Task";

    @Override
    protected String getTaskName() {
        return UNSCHEDULED_BACKUP_TASK_NAME;
    }

    @Override
    protected BackupSettings loadSettings() {
        LOGGER.trace("Retrieving backup settings for {} ", UNSCHEDULED_BACKUP_TASK_NAME);
        // The single pattern ".*" matches any string, and the same fixed values are used on every
        // run.
        final BackupSettings settings = new BackupSettings(Arrays.asList(".*"), 0l, true);
        LOGGER.trace("Backup settings for {} are {}", UNSCHEDULED_BACKUP_TASK_NAME, settings.toString());
        return settings;
    }
}
