/*
 * Drives whole backup runs of a service started in this JVM against a storage process rooted in a
 * local folder, and checks each outcome three ways: the version folders on that storage root, the
 * lines of the backup log CSV, and rows of the service's database. The service, storage and data
 * directory are set up once and shared by every test. Each test writes files with fixed
 * modification times into its own folder and selects them. It then calls backup(), which starts a
 * run and returns once the in-progress property has dropped. Because everything is shared,
 * settings a test changes are put back in finally blocks.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.model.LogRecord;
import com.ralvotec.settings.model.Setting;
import com.ralvotec.settings.model.SettingName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Backups as the service of this JVM runs them against the storage stand-in: new versions and
 * their pruning, files taken out of the selection or deleted locally, and the files the run skips
 * (refused by the storage, changed after the scan). Each test backs up a folder of its own,
 * chosen as the manual selection.
 */
class BackupRunTest {

    /**
     * Root of the local files to back up; each test writes under a subfolder of its own, so
     * version sets of one test never include another's files.
     */
    private static Path samples;
    /**
     * Folder the storage process writes into, read directly through TestSupport.remote to list a
     * file's versions without going through the service.
     */
    private static Path storageRoot;
    private static Path dataDirectory;
    private static Process storage;
    private static BackupServiceImpl service;

    @BeforeAll
    static void startService() throws Exception {
        int storagePort = TestSupport.freePort();
        // max.versions=2 is what the versions test relies on; the other settings keep their
        // defaults, retention.days=30 among them.
        dataDirectory = TestSupport.dataDirectory("backup-run", TestSupport.freePort(), storagePort, "max.versions=2");
        samples = dataDirectory.resolveSibling("backup-run-samples");
        storageRoot = dataDirectory.resolveSibling("backup-run-storage");
        // Both folders are emptied before the storage starts, so no file or version left from an
        // earlier run shows up in the sets asserted below.
        TestSupport.delete(samples);
        TestSupport.delete(storageRoot);
        storage = TestSupport.startStorage(storageRoot, storagePort);

        // The tests also reach this service's database and settings through
        // BackupDatabaseManager.INSTANCE and BackupSetController.INSTANCE.
        service = TestSupport.startServiceInProcess();
    }

    @AfterAll
    static void stopStorage() throws Exception {
        // Only the storage process is stopped here; the service lives in this JVM.
        TestSupport.stop(storage);
    }

    @Test
    void changedFileIsUploadedAsANewVersionAndVersionsBeyondTheMaximumAreRemoved() throws Exception {
        // A version folder is named by modification time and byte count: "first" is 5 bytes,
        // giving 1600000000000-5, and "second" (6 bytes) gives 1600000100000-6.
        Path file = write(samples.resolve("versions/a.txt"), "first", 1_600_000_000_000L);
        select(file.getParent());
        backup();
        write(file, "second", 1_600_000_100_000L);
        backup();
        assertEquals(Set.of("1600000000000-5", "1600000100000-6"), remoteVersions(file));

        // "the third" is 9 bytes, so this version is 1600000200000-9; a third version is over the
        // maximum of two.
        write(file, "the third", 1_600_000_200_000L);
        backup();
        // max.versions=2: the oldest version goes.
        assertEquals(Set.of("1600000100000-6", "1600000200000-9"), remoteVersions(file));
        assertTrue(logged(file, BackupReason.Type.VERSION_EXPIRY, LogRecord.Status.SUCCESS));
    }

    @Test
    void fileTakenOutOfTheSelectionLosesItsVersionsAndItsEmptyRemoteFolder() throws Exception {
        // kept and beside are selected as single files, sub as a folder; selecting kept alone
        // later takes beside and all of sub out.
        Path kept = write(samples.resolve("removal/kept.txt"), "kept", 1_600_000_000_000L);
        Path beside = write(samples.resolve("removal/beside.txt"), "beside", 1_600_000_000_000L);
        Path removed = write(samples.resolve("removal/sub/removed.txt"), "removed", 1_600_000_000_000L);
        select(kept, beside, removed.getParent());
        backup();
        assertEquals(1, remoteVersions(removed).size());

        select(kept);
        backup();
        // No file in sub stays selected, so its remote folder goes as a whole.
        assertFalse(Files.exists(TestSupport.remote(storageRoot, removed.getParent())));
        // Nothing of a file taken out stays in a folder that keeps other files.
        assertFalse(Files.exists(TestSupport.remote(storageRoot, beside)));
        assertEquals(1, remoteVersions(kept).size());
        assertTrue(logged(removed, BackupReason.Type.REMOVAL, LogRecord.Status.SUCCESS));
    }

    @Test
    void fileDeletedLocallyKeepsItsVersionsUntilTheRetentionPeriodHasPassed() throws Exception {
        Path kept = write(samples.resolve("deletion/kept.txt"), "kept", 1_600_000_000_000L);
        // The selected folder is deletion, so the file in deletion/sub is backed up as part of it.
        Path deleted = write(samples.resolve("deletion/sub/deleted.txt"), "deleted", 1_600_000_000_000L);
        select(kept.getParent());
        backup();
        Files.delete(deleted);

        // retention.days=30 by default
        backup();
        // Two runs with the file missing still leave its one 7-byte version, since the default
        // retention of 30 days has not passed.
        backup();
        assertEquals(Set.of("1600000000000-7"), remoteVersions(deleted));

        // The deletion recorded two days ago survives the scan of the next backup, which finds the
        // file still missing, so one day's retention has passed.
        BackupDatabaseManager.INSTANCE.getDatabase().executeUpdate(
                "update backup_set_files_versions set file_last_modified = ? where file_size = -1",
                List.of(String.valueOf(System.currentTimeMillis() - 2 * 86_400_000L)));
        // What the backup is about to remove: the 7 bytes of the deleted file's version.
        assertEquals(7, BackupDatabaseManager.INSTANCE.sumRemovedOrDeletedFileSizes(System.currentTimeMillis() - 86_400_000L));
        // Retention is cut to one day for a single run; the finally block puts 30 back even if the
        // run's assertions fail, so later tests keep the default.
        BackupSetController.INSTANCE.save(new Setting(SettingName.RETENTION_DAYS, "1"));
        try {
            backup();
        } finally {
            BackupSetController.INSTANCE.save(new Setting(SettingName.RETENTION_DAYS, "30"));
        }
        // The deleted file's folder sub is gone from the storage while kept, in the parent folder,
        // keeps its only version.
        assertFalse(Files.exists(TestSupport.remote(storageRoot, deleted.getParent())));
        assertEquals(1, remoteVersions(kept).size());
    }

    @Test
    void uploadRefusedForAWrongSecretIsLoggedAsAWarningAndTheFileStaysPending() throws Exception {
        Path file = write(samples.resolve("refused/a.txt"), "refused", 1_600_000_000_000L);
        select(file.getParent());
        // A wrong secret makes the storage refuse the upload; the real one is restored in finally
        // whatever the run does.
        BackupSetController.INSTANCE.save(new Setting(SettingName.STORAGE_SECRET, "wrong"));
        try {
            backup();
        } finally {
            BackupSetController.INSTANCE.save(new Setting(SettingName.STORAGE_SECRET, TestSupport.SECRET));
        }
        // The refusal is logged with the BACKUP reason and an upload-warning status, and nothing
        // reaches the storage.
        assertTrue(logged(file, BackupReason.Type.BACKUP, LogRecord.Status.UPLOAD_WARNING));
        assertTrue(remoteVersions(file).isEmpty());

        // With the right secret the next run uploads the file, so the refused file had been left
        // pending rather than counted as done.
        backup();
        assertEquals(1, remoteVersions(file).size());
    }

    @Test
    void fileChangedAfterTheScanIsSkippedAsModified() throws Exception {
        Path file = write(samples.resolve("modified/a.txt"), "scanned", 1_600_000_000_000L);
        select(file.getParent());
        // The task announces each file before it copies and encrypts it: the file changes then.
        AtomicBoolean changed = new AtomicBoolean();
        // getAndSet makes the rewrite happen on the first event naming the file only, so later
        // events for it within the run leave it alone.
        service.getBackupEventSource().setHandler(event -> {
            if (file.toString().equals(event.getFilePath()) && !changed.getAndSet(true)) {
                try {
                    write(file, "changed after the scan", 1_600_000_100_000L);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        try {
            backup();
        } finally {
            // Put back to a no-op so the run at the end of the test finds the file unchanged and
            // uploads it.
            service.getBackupEventSource().setHandler(event -> { });
        }
        assertTrue(changed.get());
        assertTrue(remoteVersions(file).isEmpty());
        // Columns read: 2 the file name, 3 the path, 5 the status code; here the path column is
        // compared with the file's full path.
        assertTrue(log().stream().anyMatch(line -> line.get(2).equals("a.txt") && line.get(3).equals(file.toString())
                && line.get(5).equals(String.valueOf(LogRecord.Status.FILE_MODIFIED.getCode()))));

        backup();
        // The uploaded version is the changed one: "changed after the scan" is 22 bytes, at
        // 1600000100000.
        assertEquals(Set.of("1600000100000-22"), remoteVersions(file));
    }

    private static void backup() throws InterruptedException {
        assertTrue(service.startBackup());
        // Waits up to 30 s for the in-progress property to turn false.
        TestSupport.waitUntil(() -> !service.getBackupInProgressProperty().get(), 30_000);
    }

    /**
     * Saves the paths as the manual selection, each with the contents added later.
     */
    private static void select(Path... paths) {
        assertTrue(service.saveManualSelection(TestSupport.selectionOf(paths), false));
    }

    private static Path write(Path file, String content, long lastModified) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes());
        // The time is set after writing, because writing itself updates it; this makes the version
        // folder names fixed and independent of the clock.
        Files.setLastModifiedTime(file, FileTime.fromMillis(lastModified));
        return file;
    }

    /**
     * The version folders ("last modified-size") of the file on the storage.
     */
    private static Set<String> remoteVersions(Path file) throws IOException {
        // A file never uploaded, or whose remote folder was removed, gives an empty set.
        if (!Files.isDirectory(TestSupport.remote(storageRoot, file))) {
            return Set.of();
        }
        try (Stream<Path> versions = Files.list(TestSupport.remote(storageRoot, file))) {
            return versions.map(version -> version.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    private static boolean logged(Path file, BackupReason.Type reason, LogRecord.Status status) throws IOException {
        // Log lines are split on every comma; column 1 holds the reason code, 2 the file name, 3
        // the parent folder and 5 the status code.
        return log().stream().anyMatch(line -> line.get(1).equals(String.valueOf(reason.getCode()))
                && line.get(2).equals(file.getFileName().toString())
                && line.get(3).equals(file.getParent().toString())
                && line.get(5).equals(String.valueOf(status.getCode())));
    }

    private static List<List<String>> log() throws IOException {
        return TestSupport.backupLog(dataDirectory).stream().map(line -> List.of(line.split(",")))
                .collect(Collectors.toList());
    }
}
