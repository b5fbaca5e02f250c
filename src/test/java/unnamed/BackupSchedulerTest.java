package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvotec.settings.model.Setting;
import com.ralvotec.settings.model.SettingName;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The scheduler of the service of this JVM: when the next backup is due for the schedule settings,
 * and what lets a due backup start. The local time of day is set through the JVM's default time
 * zone. The scheduler checks every 30 s and a pause lasts an hour; here the check runs every
 * 100 ms and a pause lasts 2 s, so a test sees the checks at once.
 */
class BackupSchedulerTest {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;

    /**
     * The times the backups of a test started.
     */
    private static final List<Long> starts = new CopyOnWriteArrayList<>();
    private static int servicePort;
    private static BackupServiceImpl service;

    @BeforeAll
    static void startService() throws Exception {
        shorten(Durations.Units.Interval.CHECK_INTERVAL, 100);
        shorten(Durations.Units.Interval.PAUSE_DURATION, 1_000);
        servicePort = TestSupport.freePort();
        // No storage listens: a backup that starts ends at once.
        TestSupport.dataDirectory("backup-scheduler", servicePort, TestSupport.freePort(), "schedule.interval.minutes=60");
        service = TestSupport.startServiceInProcess();
        AppContext.INSTANCE.getMessageBus().listen(servicePort);
        service.getBackupInProgressProperty().addListener((property, wasRunning, running) -> {
            if (running) {
                starts.add(System.currentTimeMillis());
            }
        });
    }

    @BeforeEach
    void forgetStarts() {
        starts.clear();
    }

    @Test
    void continuousScheduleIsDueOneIntervalFromNow() {
        localTimeIs("12:00:00");
        assertEquals(HOUR, nextBackupFromNow(true, "02:00", null, null), 5_000);
    }

    @Test
    void dailyScheduleIsDueAtItsTimeTodayOrTomorrowOnceItHasPassed() {
        localTimeIs("12:00:00");
        assertEquals(HOUR, nextBackupFromNow(false, "13:00", null, null), 5_000);
        assertEquals(23 * HOUR, nextBackupFromNow(false, "11:00", null, null), 5_000);
    }

    @Test
    void exclusionWindowWithinADayMovesATimeInsideItToItsEnd() {
        localTimeIs("12:00:00");
        assertEquals(5 * HOUR, nextBackupFromNow(true, "02:00", "09:00", "17:00"), 5_000);
        assertEquals(HOUR, nextBackupFromNow(true, "02:00", "14:00", "17:00"), 5_000);
        // Due tomorrow: tomorrow's window moves it.
        localTimeIs("23:30:00");
        assertEquals(6 * HOUR + 30 * MINUTE, nextBackupFromNow(true, "02:00", "00:00", "06:00"), 5_000);
    }

    @Test
    void exclusionWindowAcrossMidnightMovesATimeInsideItToItsEndTheSameOrTheNextDay() {
        localTimeIs("23:00:00");
        assertEquals(7 * HOUR, nextBackupFromNow(true, "02:00", "22:00", "06:00"), 5_000);
        localTimeIs("02:00:00");
        assertEquals(4 * HOUR, nextBackupFromNow(true, "02:00", "22:00", "06:00"), 5_000);
        localTimeIs("12:00:00");
        assertEquals(HOUR, nextBackupFromNow(true, "02:00", "22:00", "06:00"), 5_000);
    }

    @Test
    void dueDailyBackupStartsAndTheNextIsDueTomorrow() throws Exception {
        localTimeIs("11:59:58");
        nextBackupFromNow(false, "12:00", null, null);
        TestSupport.waitUntil(() -> !starts.isEmpty(), 5_000);
        assertEquals(24 * HOUR, BackupScheduler.INSTACE.getNextBackupTime() - System.currentTimeMillis(), 5_000);
        TestSupport.waitUntil(() -> !service.getBackupInProgressProperty().get(), 10_000);
    }

    @Test
    void pauseKeepsADueBackupFromStartingUntilThePauseEnds() throws Exception {
        // A pause stops the backup that runs, so one has run before.
        assertTrue(service.startBackup());
        TestSupport.waitUntil(() -> !service.getBackupInProgressProperty().get(), 10_000);
        starts.clear();
        service.pauseBackup();
        long pausedUntil = BackupScheduler.INSTACE.getPausedUntil();

        localTimeIs("11:59:58");
        nextBackupFromNow(false, "12:00", null, null);
        assertTrue(BackupScheduler.INSTACE.getNextBackupTime() < pausedUntil);
        TestSupport.waitUntil(() -> !starts.isEmpty(), 10_000);
        assertTrue(starts.get(0) >= pausedUntil);
        TestSupport.waitUntil(() -> !service.getBackupInProgressProperty().get(), 10_000);
    }

    @Test
    void dueBackupWaitsWhileTheConsoleIsConnectedAndWithoutTheStorageSecret() throws Exception {
        long closed;
        try (Socket console = new Socket(InetAddress.getLoopbackAddress(), servicePort)) {
            // What the console announces when it connects.
            new DataOutputStream(console.getOutputStream()).writeUTF("Console Client");
            TestSupport.waitUntil(() -> AppContext.INSTANCE.getMessageBus().isConnected("Console Client"), 5_000);
            localTimeIs("11:59:58");
            nextBackupFromNow(false, "12:00", null, null);
            Thread.sleep(2_500);
            assertTrue(starts.isEmpty());
            closed = System.currentTimeMillis();
        }
        TestSupport.waitUntil(() -> !starts.isEmpty(), 5_000);
        assertTrue(starts.get(0) >= closed);
        TestSupport.waitUntil(() -> !service.getBackupInProgressProperty().get(), 10_000);

        starts.clear();
        BackupSetController.INSTANCE.save(new Setting(SettingName.STORAGE_SECRET, ""));
        try {
            localTimeIs("11:59:58");
            nextBackupFromNow(false, "12:00", null, null);
            Thread.sleep(2_500);
            assertTrue(starts.isEmpty());
        } finally {
            BackupSetController.INSTANCE.save(new Setting(SettingName.STORAGE_SECRET, TestSupport.SECRET));
        }
    }

    /**
     * Saves the schedule settings, restarts the scheduler as the service does at its start and
     * gives the time until the next backup. A null exclusion start leaves the window off.
     */
    private static long nextBackupFromNow(boolean continuous, String dailyTime, String exclusionStart,
            String exclusionEnd) {
        BackupSetController.INSTANCE.save(new Setting(SettingName.SCHEDULE_CONTINUOUS, String.valueOf(continuous)));
        BackupSetController.INSTANCE.save(new Setting(SettingName.DAILY_TIME, dailyTime));
        BackupSetController.INSTANCE.save(new Setting(SettingName.EXCLUSION_ENABLED,
                String.valueOf(exclusionStart != null)));
        if (exclusionStart != null) {
            BackupSetController.INSTANCE.save(new Setting(SettingName.EXCLUSION_START, exclusionStart));
            BackupSetController.INSTANCE.save(new Setting(SettingName.EXCLUSION_END, exclusionEnd));
        }
        long now = System.currentTimeMillis();
        BackupScheduler.INSTACE.restart();
        return BackupScheduler.INSTACE.getNextBackupTime() - now;
    }

    /**
     * Sets the default time zone so that the local time of day is now the given one (to the
     * second).
     */
    private static void localTimeIs(String time) {
        int utcSecondOfDay = (int) (Instant.now().getEpochSecond() % 86_400);
        int offset = Math.floorMod(LocalTime.parse(time).toSecondOfDay() - utcSecondOfDay + 43_200, 86_400) - 43_200;
        TimeZone.setDefault(new SimpleTimeZone(offset * 1_000, ZoneOffset.ofTotalSeconds(offset).getId()));
    }

    private static void shorten(Durations.Units.Interval interval, long millis) throws ReflectiveOperationException {
        Field field = Durations.Units.Interval.class.getDeclaredField("millis");
        field.setAccessible(true);
        field.setLong(interval, millis);
    }
}
