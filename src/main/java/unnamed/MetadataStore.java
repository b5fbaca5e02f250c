package unnamed;

import com.ralvotec.model.BackupSettings;
import com.ralvotec.settings.model.SettingName;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the backup settings and uploads the metadata of a backup run (the backup-set parts and the
 * backup database) through RemoteStorage.
 */
public class MetadataStore {

    private static final Logger LOGGER = LogManager.getLogger(MetadataStore.class);
    /**
     * The remote name of the uploaded backup database.
     */
    private static final String FILES_METADATA_NAME = "backup.db";
    private static final String ALL_FILE_NAMES = ".*";

    private final RemoteStorage remoteStorage = new RemoteStorage();

    /**
     * Builds the settings from backup.file.patterns (comma-separated regexes, ".*" when none) and
     * backup.max.file.size (bytes, 0 for no limit).
     *
     * @return the backup settings, never null
     */
    public BackupSettings loadBackupSettings() {
        List<String> fileNamePatterns = new ArrayList<>();
        for (String pattern : BackupSetController.INSTANCE.get(SettingName.FILE_NAME_PATTERNS).getValue().split(",")) {
            if (!pattern.trim().isEmpty()) {
                fileNamePatterns.add(pattern.trim());
            }
        }
        if (fileNamePatterns.isEmpty()) {
            fileNamePatterns.add(ALL_FILE_NAMES);
        }

        long maxFileSizeBytes = BackupSetController.INSTANCE.get(SettingName.MAX_FILE_SIZE).longValue();

        // Like the unscheduled task's settings, "include all" means every name and no size limit.
        boolean includeAll = maxFileSizeBytes == 0 && fileNamePatterns.equals(Collections.singletonList(ALL_FILE_NAMES));
        return new BackupSettings(fileNamePatterns, maxFileSizeBytes, includeAll);
    }

    /**
     * Uploads one backup-set metadata part.
     *
     * @param name    the remote name of the part
     * @param part    the local part
     * @param monitor the upload stops when it is cancelled
     * @return true if the part was stored; false if the server refused or could not be reached,
     *         or the upload was cancelled
     */
    public boolean uploadBackupSetMetadata(String host, String account, String secret, String container,
            String name, File part, ByteProgressListener monitor) {
        try {
            return remoteStorage.uploadMetadata(host, account, secret, container, name, part, monitor);
        } catch (UploadFailedException ex) {
            LOGGER.error("Could not upload backup set metadata {}", name, ex);
            return false;
        }
    }

    /**
     * Uploads the backup database, which records every backed-up file and version.
     *
     * @return true if it was stored
     */
    public boolean uploadFilesMetadata(String host, String account, String secret, String container) {
        return uploadBackupSetMetadata(host, account, secret, container, FILES_METADATA_NAME,
                AppPaths.databaseFile, NEVER_CANCELLED);
    }

    /**
     * Listener for the database upload, which only ever runs whole.
     */
    private static final ByteProgressListener NEVER_CANCELLED = new ByteProgressListener() {
        @Override
        public void addBytes(int additionalBytes) {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };
}
