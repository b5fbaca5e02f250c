package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.model.BackupEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A pause of a running backup as the service marks it: the service of this JVM backs up one
 * sample file of a custom category to a HeldStorage, and its event marker hands the events to
 * the test instead of the forwarder.
 */
class BackupPauseEventsTest {

    private static final List<BackupEvent> events = new CopyOnWriteArrayList<>();
    private static HeldStorage storage;
    private static BackupServiceImpl service;

    @BeforeAll
    static void startService() throws Exception {
        int storagePort = TestSupport.freePort();
        Path dataDirectory = TestSupport.dataDirectory("backup-pause", TestSupport.freePort(), storagePort);
        TestSupport.samplesCategory(dataDirectory, "backup-pause-samples");
        storage = new HeldStorage(storagePort);

        service = TestSupport.startServiceInProcess();
        assertTrue(TestSupport.saveSamplesCategory(service));
        service.getBackupEventSource().setHandler(events::add);
    }

    @AfterAll
    static void stopStorage() throws Exception {
        storage.close();
    }

    @Test
    void pauseEndsTheBackupWithTheEndOfThePauseAndDropsTheEventsOfTheStoppedBackup() throws Exception {
        // Before any backup has started, a pause has nothing to stop.
        service.pauseBackup();
        storage.hold();
        assertTrue(service.startBackup());
        TestSupport.waitUntil(storage::holdsAnUpload, 20_000);
        Thread pause = new Thread(service::pauseBackup);
        pause.start();
        TestSupport.waitUntil(BackupScheduler.INSTACE::isPaused, 20_000);
        // The pause returns once the backup has ended, which the held upload keeps from ending.
        Thread.sleep(500);
        assertTrue(pause.isAlive());
        storage.release();
        pause.join(20_000);
        assertFalse(pause.isAlive());
        // The held upload has failed once it is in the log; its event came while paused.
        Path log = AppPaths.dataDirectory.toPath().resolve("backup-log.csv");
        TestSupport.waitUntil(() -> Files.exists(log), 20_000);
        assertTrue(events.stream().noneMatch(BackupEvent::getMarkingFailedBackup));
        // The first event with no backup running is the one that ended it.
        BackupEvent paused = events.stream()
                .filter(event -> !event.getBackupOperationInProgress()).findFirst().get();
        assertEquals(BackupScheduler.INSTACE.getPausedUntil(), paused.getResumeBackupTimestamp());
        assertEquals(BackupScheduler.INSTACE.getNextBackupTime(), paused.getNextBackupTimestamp());

        // A backup started by hand ends the pause; its failed upload marks it.
        assertTrue(service.startBackup());
        TestSupport.waitUntil(() -> !service.getBackupInProgressProperty().get(), 20_000);
        assertFalse(BackupScheduler.INSTACE.isPaused());
        assertEquals(0, last().getResumeBackupTimestamp());
        assertTrue(last().getMarkingFailedBackup());
    }

    private static BackupEvent last() {
        return events.get(events.size() - 1);
    }
}
