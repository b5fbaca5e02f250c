/*
 * Runs one backup pass as a Callable. It scans the disk, removes remote copies of files dropped
 * from the backup set or deleted before the retention cutoff, and trims versions beyond the
 * configured maximum. It then encrypts and uploads pending file versions, deletes remote folders
 * left empty, and uploads set-level and per-file metadata. call drives these steps in that order
 * and checks the volatile cancelled flag between them, so cancel from another thread takes effect
 * at the next check. Subclasses supply only a task name and the BackupSettings that
 * processPendingFile consults through isOverLimit.
 */
package unnamed;

import com.ralvotec.model.BackupEvent;
import com.ralvotec.model.BackupSetFile;
import com.ralvotec.model.BackupSetFileVersion;
import com.ralvotec.model.BackupSettings;
import com.ralvotec.model.LogRecord;
import com.ralvotec.model.QuotaImpact;
import com.ralvotec.model.ShadowFile;
import com.ralvotec.settings.model.Setting;
import com.ralvotec.settings.model.SettingName;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for the execution of a backup.
 *
 */
public abstract class BackupTask implements Callable<Boolean> {

    private static final Logger LOGGER = LogManager.getLogger(BackupTask.class);
    /**
     * Written by cancel, which is not synchronized and can run while call holds the monitor, so
     * the flag is volatile; each step rereads it through isCancelled.
     */
    private volatile boolean cancelled;
    private final RemoteStorage remoteStorage = new RemoteStorage();
    private final MetadataStore metadataStore = new MetadataStore();
    private final BackupService backupService = AppContext.INSTANCE.getBackupService();
    private final BackupEventSource eventDispatcher = backupService.getBackupEventSource();
    /**
     * Filled by removeFileVersion with the path components of each file whose version was deleted
     * remotely; call later deletes from remote storage the ones the database reports as empty.
     */
    private final Set<BackupFolder> affectedFolders = new HashSet<>();

    /**
     * Last event that passed through dispatchEvent while the scheduler was not paused; the
     * per-file events are built with it as their previous event.
     */
    private BackupEvent backupEvent;
    /**
     * Set at the start of call and used both to count and to select deleted files for purging.
     */
    private long cutoffTime;
    /**
     * Created only when there are pending files, shared by every upload in that pass, and dropped
     * by cleanup.
     */
    private BackupProgressTracker uploadMonitor;
    private BackupSettings settings;
    /**
     * Set when an upload throws UploadFailedException; from then on processPendingFile returns at
     * once, so the remaining pending files are skipped. Nothing in this class resets it.
     */
    private boolean stopPendingUploads;

    /**
     * @return the name of the task.
     */
    protected abstract String getTaskName();

    /**
     * @return  the backup settings for the task
     */
    protected abstract BackupSettings loadSettings();

    /**
     * Method that execute the actual backup
     */
    @Override
    public synchronized Boolean call() throws Exception {

        LOGGER.trace("Started {}", getTaskName());
        // Settings must be loaded before processPendingFile runs, because it calls
        // settings.isOverLimit.
        settings = loadSettings();

        final QuotaImpact quotaImpact = ScanExecutor.INSTANCE.scanDisk();
        // Example: a retention period of 30 gives a cutoff 30 ONE_DAY intervals in milliseconds
        // before the current time.
        this.cutoffTime = System.currentTimeMillis() - BackupSetController.INSTANCE.getRetentionPeriod().longValue() * Durations.Units.Interval.ONE_DAY.toMillis();

        // A null scan result ends the task with false before any database query or remote change.
        if (quotaImpact == null) {
            LOGGER.warn("Scan Failed.");
            return false;
        }

        // compute Quota
        backupService.reloadBackupSetDetails();
        // The same QuotaImpact object is reused: its pending count and size are first overwritten
        // with removed-or-deleted totals, then overwritten again with pending-upload totals before
        // the upload pass.
        try {
            computeDeletedQuotaImpact(quotaImpact);
        } catch (SQLException ex) {
            LOGGER.error("Failed to compute quota impact of removed files", ex);
            return false;
        }

        // A zero count skips the removal event and both removal passes.
        if (quotaImpact.getPendingFiles() != 0) {
            dispatchEvent(BackupEvent.beforeRemoveFiles(quotaImpact));
            if (!isCancelled()) {
                processRemovedFiles();
            }

            if (!isCancelled()) {
                processDeletedFiles();
            }
        }

        if (!isCancelled()) {
            // Pruning runs both before and after uploads; this first pass handles files already
            // over the limit before any new version is added.
            enforceVersionLimits();
        }

        // compute backup quota
        try {
            computePendingQuotaImpact(quotaImpact);
        } catch (SQLException ex) {
            LOGGER.error("Failed to compute quota impact of removed files", ex);
            return false;
        }

        // alert the user
        if (quotaImpact.getPendingFiles() != 0) {
            dispatchEvent(BackupEvent.beforeBackupFiles(quotaImpact));
            if (!isCancelled()) {
                // One tracker per run, passed to every uploadFileVersion call in the pending pass.
                uploadMonitor = new BackupProgressTracker(this);
                processPendingFiles();
            }
        }

        if (!isCancelled()) {
            enforceVersionLimits();
        }

        // Folders are sorted in reverse case-insensitive path order so a child comes before its
        // parent: "a/b" compares greater than "a", and the negated comparator puts it first. Each
        // deletion rechecks cancellation.
        if (!isCancelled()) {
            // delete removed folders from the remote storage, deepest first
            this.affectedFolders.stream().filter(potentiallyRemoved -> BackupDatabaseManager.INSTANCE.isFolderEmpty(potentiallyRemoved))
                    .sorted((first, second) -> -first.getPath().compareToIgnoreCase(second.getPath()))
                    .forEach(removedFolder -> {
                                if (!isCancelled()) {
                                    remoteStorage.deleteFolder(BackupSetController.INSTANCE.getStorageHost().getValue(),
                                            BackupSetController.INSTANCE.getStorageAccount().getValue(),
                                            BackupSetController.INSTANCE.getStorageSecret().getValue(),
                                            BackupSetController.INSTANCE.getStorageContainer().getValue(), removedFolder.getPath());
                                }
                            }
                    );
        }
        // Reloaded after the removals and uploads above, before the metadata is built.
        backupService.reloadBackupSetDetails();

        // upload backup set metadata
        uploadBackupSetMetadata();

        if (!isCancelled()) {
            // upload files metadata.
            metadataStore.uploadFilesMetadata(BackupSetController.INSTANCE.getStorageHost().getValue(),
                    BackupSetController.INSTANCE.getStorageAccount().getValue(),
                    BackupSetController.INSTANCE.getStorageSecret().getValue(),
                    BackupSetController.INSTANCE.getStorageContainer().getValue());

            // Stored only when the run was not cancelled, as the current time in milliseconds.
            BackupSetController.INSTANCE.save(new Setting(SettingName.LAST_INTEGRITY_CHECK, String.valueOf(System.currentTimeMillis())));
        }

        LOGGER.trace("Finished {}", getTaskName());
        // Also returned after a cancellation or after single-file failures; false comes only from
        // a null scan or a failed quota query.
        return true;
    }

    /**
     * Upload backup set metadata.
     */
    private void uploadBackupSetMetadata() {
        // Builds the metadata parts as local files and uploads them one by one; a part that fails
        // is logged and the loop continues. The finally block deletes every local part, including
        // any not yet uploaded when cancellation breaks the loop.
        if(!isCancelled()) {
            List<File> backupMetadataFiles = loadBackupSetMetadata();
            if (backupMetadataFiles == null) {
                return;
            }

            if(!isCancelled()) {
                try {
                    for (File metadataPart : backupMetadataFiles) {
                        if (isCancelled()) {
                            break;
                        }

                        if (!metadataStore.uploadBackupSetMetadata(BackupSetController.INSTANCE.getStorageHost().getValue(),
                                BackupSetController.INSTANCE.getStorageAccount().getValue(),
                                BackupSetController.INSTANCE.getStorageSecret().getValue(),
                                BackupSetController.INSTANCE.getStorageContainer().getValue(),
                                metadataPart.getName(),
                                metadataPart,
                                new BackupProgressReporter(this))) {
                            LOGGER.error("Could not upload backup set metadata");
                        }
                    }
                } finally {
                    backupMetadataFiles.forEach(metadataPart -> metadataPart.delete());
                }
            }
        }
    }

    /**
     * Loads the backup set metadata parts.
     */
    private List<File> loadBackupSetMetadata() {
        // Returns null rather than throwing, which makes the caller skip the metadata upload.
        try {
            return BackupSetMetadataStore.saveAllCategoryMetadata(BackupDatabaseManager.INSTANCE.getAvailableCategoryInfos());
        } catch (IOException | SQLException ex) {
            LOGGER.error("Could not load backup set metadata.");
            return null;
        }
    }

    /**
     * Include in the quotaImpact the file that current are in the db and needs to be removed
     *
     * @param quotaImpact the quota impact
     */
    private void computeDeletedQuotaImpact(QuotaImpact quotaImpact) throws SQLException {
        // Both totals are taken relative to cutoffTime, the same value processDeletedFiles uses to
        // select files.
        quotaImpact.setPendingFiles(BackupDatabaseManager.INSTANCE.countRemovedOrDeletedFiles(cutoffTime));
        quotaImpact.setPendingSize(BackupDatabaseManager.INSTANCE.sumRemovedOrDeletedFileSizes(cutoffTime));
    }

    /**
     * Include in the quotaImpact the file that current are in the db that needs to be backed up.
     *
     * @param quotaImpact the quota impact
     */
    private void computePendingQuotaImpact(QuotaImpact quotaImpact) throws SQLException {
        quotaImpact.setPendingFiles(BackupDatabaseManager.INSTANCE.countPendingFiles());
        quotaImpact.setPendingSize(BackupDatabaseManager.INSTANCE.sumPendingFileSizes());
    }

    /**
     * Processes the removed files.
     *
     */
    private void processRemovedFiles() {
        try {
            // A SQLException during iteration is logged and swallowed, so call goes on to its next
            // step.
            BackupDatabaseManager.INSTANCE.forEachRemovedBackupSetFile(removedFile -> processRemovedFile(removedFile));
        } catch (SQLException ex) {
            LOGGER.error("Failed to retrieve removed files.", ex);
        }
    }

    private void processDeletedFiles() {
        try {
            // Deleted files go to the same handler as removed ones; only those selected relative
            // to cutoffTime are visited.
            BackupDatabaseManager.INSTANCE.forEachDeletedBackupSetFileBefore(deletedFile -> processRemovedFile(deletedFile), cutoffTime);
        } catch (SQLException ex) {
            LOGGER.error("Failed to retrieve deleted files.", ex);
        }
    }

    /**
     * Backs up the pending files.
     */
    private void processPendingFiles() {
        try {
            BackupDatabaseManager.INSTANCE.forEachPendingBackupSetFile(pendingFile -> processPendingFile(pendingFile));
        } catch (SQLException ex) {
            LOGGER.error("Failed to retrieve pending files.", ex);
        }
    }

    /**
     * Enforce remote storage limits.
     *
     */
    private void enforceVersionLimits() {
        try {
            // The configured maximum selects the files here, and pruneExpiredVersions reads the
            // same maximum again for each one.
            BackupDatabaseManager.INSTANCE.forEachFileWithExpiredVersions(fileWithExpiredVersions -> pruneExpiredVersions(fileWithExpiredVersions),
                    BackupSetController.INSTANCE.getMaxVersions().intValue());
        } catch (SQLException ex) {
            LOGGER.error("Failed to retrieve expired versions of files.", ex);
        }
    }

    /**
     * Remove the backed up versions of the passed removedFile
     *
     * @param removedFile the removed file
     */
    private void processRemovedFile(BackupSetFile removedFile) {
        // A cancelled task returns before the starting event; the later returns on cancellation or
        // on a null version list leave without firing the done event.
        if (isCancelled()) {
            return;
        }

        // fire an event
        dispatchEvent(BackupEvent.startingProcessingFile(backupEvent, removedFile));
        boolean removedSuccessfull = true;
        long processedSize = 0l;
        final List<BackupSetFileVersion> backedUpVersions = BackupDatabaseManager.INSTANCE.getBackedUpVersions(removedFile);
        if (backedUpVersions == null) {
            return;
        }

        // Stops at the first version that cannot be removed, and the file's database row is then
        // kept.
        for (BackupSetFileVersion version : backedUpVersions) {
            if (isCancelled()) {
                return;
            }

            if (!removeFileVersion(removedFile, version, BackupReason.Type.REMOVAL)) {
                // handle error
                removedSuccessfull = false;
                break;
            } else {
                // Example: removing versions of 100 and 200 bytes gives a done event with 300.
                processedSize += version.getFileSize();
            }
        }
        if (removedSuccessfull) {
            // Deleted only when every listed version was removed from both remote storage and the
            // database.
            BackupDatabaseManager.INSTANCE.deleteBackupSetFile(removedFile);
        }
        // fire a done event
        dispatchEvent(BackupEvent.doneProcessingFile(backupEvent, removedFile, processedSize));
    }

    /**
     * Remove the file version from the external storage
     *
     * @param removedFile the file the version belongs to
     * @param version     the version to remove
     * @param reason      the reason logged for the removal
     */
    public boolean removeFileVersion(BackupSetFile removedFile, BackupSetFileVersion version, BackupReason.Type reason) {
        // Returns true only if both the remote delete and the database delete succeed. A database
        // failure still writes the success log record and records the folders, because the remote
        // copy is already gone.
        boolean removedSuccessfull = true;
        if (remoteStorage.deleteFileVersion(BackupSetController.INSTANCE.getStorageHost().getValue(),
                BackupSetController.INSTANCE.getStorageAccount().getValue(),
                BackupSetController.INSTANCE.getStorageSecret().getValue(),
                BackupSetController.INSTANCE.getStorageContainer().getValue(),
                CategoryHelper.getParentPath(removedFile),
                CategoryHelper.getFileName(removedFile, version),
                String.valueOf(version.getFileLastModified()),
                String.valueOf(version.getFileSize()),
                true)) {
            LogStorage.INSTANCE.add(new LogRecord(System.currentTimeMillis(),
                    reason.getCode(),
                    CategoryHelper.getFileName(removedFile, version),
                    CategoryHelper.getParentPath(removedFile),
                    version.getFileSize(),
                    LogRecord.Status.SUCCESS.getCode()));

            // removed the versions from the db
            if (!BackupDatabaseManager.INSTANCE.deleteBackupSetFileVersion(removedFile, version)) {
                LOGGER.error("Could not marked remove from db the version removed from the backup.");
                removedSuccessfull = false;
            }

            // Recorded whenever the remote delete succeeds, so call can later check these folders
            // for emptiness.
            this.affectedFolders.addAll(CategoryHelper.splitPathComponents(removedFile));
        } else {
            LOGGER.error("Could not remove removed file {} version {}.", removedFile, version);
            removedSuccessfull = false;
        }

        return removedSuccessfull;
    }

    /**
     * Back up the pending files and the versions limits.
     *
     * @param pendingFile the file to back up
     */
    private void processPendingFile(BackupSetFile pendingFile) {
        // Cancellation or an earlier UploadFailedException skips the file before any event is
        // fired.
        if (isCancelled() || stopPendingUploads) {
            return;
        }

        // fire an event
        dispatchEvent(BackupEvent.startingProcessingFile(backupEvent, pendingFile));

        // retrieve the pending version
        BackupSetFileVersion pendingVersion = BackupDatabaseManager.INSTANCE.getPendingVersion(pendingFile);

        // check limits
        if (settings.isOverLimit(pendingFile)) {
            // warning user
            dispatchEvent(BackupEvent.warningBackup(backupEvent, pendingFile, 0l));
            // An over-limit file gets a warning event and is neither encrypted nor uploaded.
            return;
        }

        // step 1: encrypt
        List<File> chunks = encryptFileVersion(pendingFile, pendingVersion, new BackupProgressReporter(this));
        // A null result means the task was cancelled or the failure was already logged and reported
        // inside encryptFileVersion.
        if (chunks == null) {
            return;
        }

        // The finally block deletes the encrypted chunks on every path once encryption has
        // succeeded, including upload failures and exceptions.
        try {
            String remoteFilePath = CategoryHelper.getParentPath(pendingFile);
            final String fileName = CategoryHelper.getFileName(pendingFile, pendingVersion);
            // step 2 : upload
            try {
                // Three outcomes: true marks the version backed up and prunes old versions; false
                // only warns and logs UPLOAD_WARNING unless cancelled; UploadFailedException stops
                // all further pending uploads for this task.
                if (remoteStorage.uploadFileVersion(BackupSetController.INSTANCE.getStorageHost().getValue(),
                        BackupSetController.INSTANCE.getStorageAccount().getValue(),
                        BackupSetController.INSTANCE.getStorageSecret().getValue(),
                        BackupSetController.INSTANCE.getStorageContainer().getValue(),
                        remoteFilePath,
                        fileName,
                        String.valueOf(pendingVersion.getFileLastModified()),
                        String.valueOf(pendingVersion.getFileSize()),
                        chunks, uploadMonitor)) {

                    dispatchEvent(BackupEvent.doneProcessingFile(backupEvent, pendingFile, 0l));
                    LogStorage.INSTANCE.add(new LogRecord(System.currentTimeMillis(),
                            BackupReason.Type.BACKUP.getCode(),
                            CategoryHelper.getFileName(pendingFile, pendingVersion),
                            CategoryHelper.getParentPath(pendingFile),
                            pendingVersion.getFileSize(),
                            LogRecord.Status.SUCCESS.getCode()));
                    // step 3 : mark file as backed up;
                    if (!BackupDatabaseManager.INSTANCE.markFileBackedUp(pendingFile, pendingVersion)) {
                        // The upload is not undone; only a warning is logged.
                        LOGGER.warn("{} {} uploaded but could not be marked as backed up.", pendingFile, pendingVersion);
                    }

                    // Runs after the new version is marked backed up, so the version count can
                    // include it.
                    pruneExpiredVersions(pendingFile);
                } else {
                    if (!isCancelled()) {
                        // warn the user that we could not backup this file
                        dispatchEvent(BackupEvent.warningBackup(backupEvent, pendingFile, 0l));
                        LogStorage.INSTANCE.add(new LogRecord(System.currentTimeMillis(),
                                BackupReason.Type.BACKUP.getCode(),
                                CategoryHelper.getFileName(pendingFile, pendingVersion),
                                CategoryHelper.getParentPath(pendingFile),
                                pendingVersion.getFileSize(),
                                LogRecord.Status.UPLOAD_WARNING.getCode()));
                    }
                }
            } catch (UploadFailedException ex) {
                // fire an alert that we could not backup.
                dispatchEvent(BackupEvent.failedBackup(backupEvent, pendingFile, 0l));
                stopPendingUploads = true;
                LogStorage.INSTANCE.add(new LogRecord(System.currentTimeMillis(),
                        BackupReason.Type.BACKUP.getCode(),
                        CategoryHelper.getFileName(pendingFile, pendingVersion),
                        CategoryHelper.getParentPath(pendingFile),
                        pendingVersion.getFileSize(),
                        LogRecord.Status.UPLOAD_FAILED.getCode()));
            }
        } finally {
            // wipe chunks
            chunks.forEach(chunk -> chunk.delete());
        }

    }

    /**
     * Removes the backed up versions of the file beyond the allowed number of versions.
     */
    private void pruneExpiredVersions(BackupSetFile pendingFile) {
        // Keeps the first allowedVersions entries in the order getBackedUpVersions returns them
        // and removes the rest with reason VERSION_EXPIRY. A null list or one within the limit
        // leaves everything as it is.
        List<BackupSetFileVersion> backedUpVersions = BackupDatabaseManager.INSTANCE
                .getBackedUpVersions(pendingFile);

        final int allowedVersions = BackupSetController.INSTANCE.getMaxVersions().intValue();
        long processedSize = 0l;
        if (backedUpVersions != null && backedUpVersions.size() > allowedVersions) {
            // Example: with a maximum of 3 and five versions, the entries at positions 3 and 4 are
            // removed.
            processedSize = backedUpVersions.subList(allowedVersions, backedUpVersions.size())
                    .stream()
                    .filter(version -> removeFileVersion(pendingFile, version, BackupReason.Type.VERSION_EXPIRY))
                    .map(version -> version.getFileSize())
                    .reduce(processedSize, (accumulator, versionSize) -> accumulator + versionSize);
        }
    }

    /**
     * Encrypts the backup file version
     *
     * @param file    the file to be encrypted.
     * @param version the version of the file
     * @return the chunks of the file
     */
    private List<File> encryptFileVersion(BackupSetFile file, BackupSetFileVersion version, BackupProgressReporter encryptMonitor) {
        // Returns null after warning and logging when the file is missing, was modified after the
        // scan, or fails to encrypt, and also when the task is cancelled; the caller treats null
        // as already handled.
        LOGGER.trace("Encrypt {}", file.getPath());

        // check that the file exists
        File originalFile = Paths.get(file.getPath()).toFile();
        if (!originalFile.exists()) {
            LOGGER.warn("File Not Found {}", file.getPath());
            // alert the user.
            dispatchEvent(BackupEvent.warningBackup(backupEvent, file, 0l));
            LogStorage.INSTANCE.add(new LogRecord(System.currentTimeMillis(),
                    BackupReason.Type.BACKUP.getCode(),
                    Paths.get(file.getPath()).getFileName().toString(),
                    Paths.get(file.getPath()).toString(),
                    version.getFileSize(),
                    LogRecord.Status.FILE_NOT_FOUND.getCode()));
            return null;
        }

        // Only the shadow copy is read from here on, and every exit below deletes it.
        final ShadowFile shadowFile = FeatureFlags.createShadowCopy(originalFile);
        // make sure that the file was not modified.
        if (version.getFileSize() != shadowFile.getFile().length() ||
                version.getFileLastModified() != shadowFile.getFile().lastModified()) {
            // The copy's size and modification time must match the version record. For example, a
            // version recorded at 1,000 bytes whose copy now has 1,024 bytes is logged as
            // FILE_MODIFIED and left for the next run.
            LOGGER.warn("File modified, will be backed up on the next backup task. {}", file.getPath());
            // alert the user.
            dispatchEvent(BackupEvent.warningBackup(backupEvent, file, 0l));
            LogStorage.INSTANCE.add(new LogRecord(System.currentTimeMillis(),
                    BackupReason.Type.BACKUP.getCode(),
                    Paths.get(file.getPath()).getFileName().toString(),
                    Paths.get(file.getPath()).toString(),
                    version.getFileSize(),
                    LogRecord.Status.FILE_MODIFIED.getCode()));
            shadowFile.delete();
            return null;
        }

        // check task was not cancelled.
        if (isCancelled()) {
            shadowFile.delete();
            return null;
        }

        // The copy is opened read-write so that a channel lock can be attempted; the lock and file
        // are closed before the finally block deletes the copy.
        try (RandomAccessFile f = new RandomAccessFile(shadowFile.getFile(), "rw");
             FileLock lock = f.getChannel().tryLock()) {

            // FileChannel.tryLock returns null when another program holds an overlapping lock;
            // encryption then goes ahead with only a warning.
            if (lock == null) {
                LOGGER.warn("Will attempt to encrypt a file which is in use: " + Paths.get(file.getPath()).toString());
            }

            // The chunks are named after the original file, not the shadow copy.
            return EncryptionService.INSTANCE.encrypt(originalFile.getName(), f, Encryption.Mode.DEFAULT, encryptMonitor);
        } catch (IOException ex) {
            LOGGER.error("Could not encrypt.", ex);
            // warn the user and log this failure.
            if (!isCancelled()) {
                dispatchEvent(BackupEvent.warningBackup(backupEvent, file, 0l));
                LogStorage.INSTANCE.add(new LogRecord(System.currentTimeMillis(),
                        BackupReason.Type.BACKUP.getCode(),
                        Paths.get(file.getPath()).getFileName().toString(),
                        Paths.get(file.getPath()).toString(),
                        version.getFileSize(),
                        LogRecord.Status.ENCRYPTION_FAILED.getCode()));
            }
            return null;
        } finally {
            // Also runs on success, after the file and lock have been closed.
            shadowFile.delete();
        }
    }

    /**
     * Cancel the backup task.
     */
    public void cancel() {
        // Also cancels the disk scan, which runs at the start of call.
        cancelled = true;
        ScanExecutor.INSTANCE.cancel();
    }

    /**
     * @return true if the task was cancelled.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Clean up after the task is finished or cancelled.
     */
    public synchronized void cleanup() {
        // Synchronized like call, so it waits for a running backup to finish before dropping the
        // tracker.
        uploadMonitor = null;
    }

    /**
     * While the scheduler is paused, events are neither sent nor recorded, so getBackupEvent keeps
     * the last event from before the pause.
     */
    public void dispatchEvent(BackupEvent backupEvent) {
        if (!BackupScheduler.INSTACE.isPaused()) {
            this.backupEvent = backupEvent;
            eventDispatcher.dispatch(backupEvent);
        }
    }

    /**
     * Null until an event has been dispatched.
     */
    public BackupEvent getBackupEvent() {
        return backupEvent;
    }
}
