/*
 * Backup task named "Backup Task" that reads its BackupSettings from MetadataStore each time it
 * runs, so scheduled runs use the stored configuration.
 */
package unnamed;

import com.ralvotec.model.BackupSettings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task that executes regular backup set tasks.
 *
 */
public class ScheduledBackupTask extends BackupTask {

    private static final Logger LOGGER = LogManager.getLogger(ScheduledBackupTask.class);
    public static final String BACKUP_TASK_NAME = "Backup Task";

    @Override
    protected String getTaskName() {
        return BACKUP_TASK_NAME;
    }

    @Override
    protected BackupSettings loadSettings() {
        LOGGER.trace("Retrieving backup settings for {} ", BACKUP_TASK_NAME);
        // This load uses its own MetadataStore instance, separate from the one BackupTask holds.
        final BackupSettings settings = new MetadataStore().loadBackupSettings();
        LOGGER.trace("Backup settings for {} are {}", BACKUP_TASK_NAME, settings.toString());
        return settings;
    }
}
