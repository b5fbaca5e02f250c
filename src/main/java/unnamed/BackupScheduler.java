package unnamed;

import com.ralvotec.model.BackupEvent;
import com.ralvotec.model.BackupSchedule;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.beans.property.BooleanProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <h1>BackupScheduler Schedules and runs the backup tasks according to a BackupSchedule</h1>
 *
 *
 * <p>
 * This class handles the scheduling of backups according to the settings configured by the user.
 * The BackupSchedule POJO determines if the backup scheduled should be continuous or daily.
 * A Timer instance is used to schedule backup tasks at the appropriate times.
 * </p>
 *
 */
public enum BackupScheduler {
    /**
     * Enum singleton. The constructor runs on first access and reads the AppContext's backup
     * service and BackupSetController, so both must be usable by then.
     */
    INSTACE;

    /**
     * Use an ExecutorService to perform the backup tasks in order to handle the intricacies involved
     * in interrupting, stopping and otherwise managing the tasks.
     */
    private final static ExecutorService backupTaskExecutor = Executors.newSingleThreadExecutor(
            new ThreadUtils.NamedThreadFactory("backupTaskExecutor"));

    private final static Logger LOGGER = LogManager.getLogger(BackupScheduler.class);

    /**
     * A pause lasts twice PAUSE_DURATION.
     */
    private final static long pauseDuration = Durations.Units.Interval.PAUSE_DURATION.toMillis() * 2;
    
    /**
     * Every setBackupSchedule cancels this timer and replaces it with a daemon timer named
     * backupTaskScheduler.
     */
    private Timer scheduleTimer = new Timer();

    // This holds the schedule for the backups determined by the user.
    private BackupSchedule backupSchedule;

    // The currently running backup task.
    private BackupTask currentTask = new ScheduledBackupTask();


    // Scheduling variables.
    private long nextBackupTime = System.currentTimeMillis();

    // True while a backup task is running.
    private final BooleanProperty backupRunning;

    private final Object lock = new Object();

    // The Future that wraps the BackupTask as it is submitted to the Java ExecutorService
    private Future<Boolean> currentTaskFuture;

    /**
     * An epoch-millisecond time. 0 or any past time means not paused.
     */
    private long pausedUntil;

    /**
     * Binds the running state to the backup engine and restarts the scheduling
     * whenever the BackupSchedule changes.
     */
    private BackupScheduler() {
        backupRunning = AppContext.INSTANCE.getBackupService().getBackupInProgressProperty();

        // Add a listener to restart the scheduler if the BackupSchedule is changed.
        BackupSetController.INSTANCE.addScheduleListener(
                backupScheduleChangedEvent -> setBackupSchedule(backupScheduleChangedEvent.getSchedule()));
    }

    /**
     * Restart the scheduling with the current BackupSchedule.
     */
    public void restart() {
        setBackupSchedule(BackupSetController.INSTANCE.getBackupSchedule());
    }

    /**
     * The schedule must be non-null, because computeInitialBackupDate reads it. The old timer is
     * cancelled first, so its checks stop before the new ones start; the lock of the checks keeps
     * one of them that already runs from overwriting the new backup time.
     */
    public void setBackupSchedule(BackupSchedule backupSchedule) {
        synchronized (lock) {
            // This cancel the scheduler so that scheduled backups will cease.
            cancelScheduleTimer();

            this.backupSchedule = backupSchedule;

            // This will also automatically restart the scheduling according to the new settings.
            scheduleNextBackup();
        }
    }

    /**
     * Create a {@link BackupTask} and submit it to the {@link ExecutorService}.
     *
     * @param scheduled Whether the task should be a {@link ScheduledBackupTask}
     * or {@link UnscheduledBackupTask}.
     */
    private void startBackupTask(boolean scheduled) {
        // backupRunning is set under the lock before the runner thread starts. startBackupNow and
        // ScheduleCheckTask then see the task as running straight away.
        synchronized (lock) {
            backupRunning.set(true);

            currentTask.cleanup();

            currentTask = scheduled
                    ? new ScheduledBackupTask() : new UnscheduledBackupTask();

            // A separate thread blocks on the Future, so the caller (the timer thread or the UI)
            // returns at once. This thread alone resets backupRunning, also after a cancel: cleanup
            // waits for the task to return from call().
            Thread taskRunner = new Thread(() -> {
                // Submit the task to the executor
                currentTaskFuture = backupTaskExecutor.submit(currentTask);

                // Block until the backup completes or is cancelled
                try {
                    currentTaskFuture.get();
                } catch (InterruptedException | ExecutionException | CancellationException ex) {
                    LOGGER.warn("Error while running a Backup Task", ex);
                }

                if (currentTask.isCancelled()) {
                    LOGGER.warn("Backup Task was cancelled");
                }

                currentTask.cleanup();
                backupRunning.set(false);
            }, "BackupSetTaskRunner");

            // If the runner dies unexpectedly, backupRunning is still cleared. Otherwise later
            // backups would never start and stopBackupTask would loop forever.
            taskRunner.setUncaughtExceptionHandler(new LoggingUncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    super.uncaughtException(thread, throwable);
                    backupRunning.set(false);
                }
            });

            // Daemon thread so that it does not keep the JVM alive.
            taskRunner.setDaemon(true);
            taskRunner.start();
        }
    }

    /**
     * Cancel the backup schedule.
     * The timer must be reinitialised after calling cancel() so that later invocations
     * to schedule() do not throw IllegalStateExceptions if called again.
     */
    private void cancelScheduleTimer() {
        LOGGER.trace("Cancelling current schedule");
        scheduleTimer.cancel();
        scheduleTimer = new Timer("backupTaskScheduler", true);
    }

    /**
     * Schedule the first occurrence of the BackupTask.<br>
     * The {@link TimerTask} {@link ScheduleCheckTask} will handle scheduling all subsequent backups.
     */
    private void scheduleNextBackup() {

        // nextBackupTime is set before the event is posted, so listeners see the new time.
        Date initialDate = computeInitialBackupDate();
        nextBackupTime = initialDate.getTime();

        AppContext.INSTANCE.getBackupService().getBackupEventSource().dispatch(BackupEvent.noOperation(
                AppContext.INSTANCE.getBackupService().getQuotaImpact(), nextBackupTime, pausedUntil));

        LOGGER.trace("Scheduling the first backup task at: {}", initialDate);
        // The first check runs at once, then one runs every CHECK_INTERVAL. A backup starts at the
        // first check after nextBackupTime, so it can begin up to one interval late.
        scheduleTimer.scheduleAtFixedRate(new ScheduleCheckTask(), 0,
                Durations.Units.Interval.CHECK_INTERVAL.toMillis());
    }

    /**
     * Determine the date and time desired when the first backup task will start.
     *
     * @return {@link Date} object representing the date and time when the backup is intended to start.
     */
    private Date computeInitialBackupDate() {
        // Continuous: now plus the interval, moved out of the exclusion window. Daily: the
        // configured time, moved to tomorrow once it has passed. For example, with a 02:00
        // schedule at 09:00, the backup is set for 02:00 tomorrow.
        if (backupSchedule.getIsContinuous()) {
            long intendedBackupTime = System.currentTimeMillis()
                    + BackupSetController.INSTANCE.getContinuousInterval();

            intendedBackupTime = adjustForExclusionInterval(intendedBackupTime);

            return new Date(intendedBackupTime);
        } else {
            long intendedTime = Durations.Units.Interval.parseTime(backupSchedule.getDailyTime());

            // Defaults to today. Use tomorrow if today's scheduled backup time has been missed.
            long now = System.currentTimeMillis();
            if (now > intendedTime) {
                intendedTime += Durations.Units.Interval.ONE_DAY.toMillis();
            }

            return new Date(intendedTime);
        }
    }

    /**
     * Set the nextBackupTime to the nearest point in the future when the schedule is satisfied.
     */
    private void scheduleFollowingBackup() {

        // Missed intervals are skipped, not replayed. With a 1 h interval, a due time of 10:00 and
        // a current time of 12:30, the loop steps through 11:00 and 12:00 and stops at 13:00. The
        // interval must be positive, or the loop does not end unless the exclusion moves the time.
        if (backupSchedule.getIsContinuous()) {

            // The nextBackupTime should always be greater than currentSystemTime
            while (nextBackupTime <= System.currentTimeMillis()) {
                nextBackupTime = adjustForExclusionInterval(nextBackupTime +
                        BackupSetController.INSTANCE.getContinuousInterval());
            }
        } else {

            long intendedTime = Durations.Units.Interval.parseTime(backupSchedule.getDailyTime());

            // Defaults to today. Use tomorrow if today's scheduled backup time has been missed.
            if (System.currentTimeMillis() >= intendedTime) {
                intendedTime += Durations.Units.Interval.ONE_DAY.toMillis();
            }

            nextBackupTime = intendedTime;
        }

        // Publish the no-operation event with the new expected next backup Time
        AppContext.INSTANCE.getBackupService().getBackupEventSource().dispatch(BackupEvent.noOperation(
                AppContext.INSTANCE.getBackupService().getQuotaImpact(), nextBackupTime, pausedUntil));

        LOGGER.trace("Scheduling the next backup task at: {}", new Date(nextBackupTime));
    }

    /**
     * Returns the time unchanged, or the end of the exclusion window if it falls inside. Both
     * bounds come from parseTime, moved to the day of intendedBackupTime, and are compared with it
     * as absolute milliseconds.
     */
    private long adjustForExclusionInterval(long intendedBackupTime) {
        if (!backupSchedule.getIsExcludingInterval()) {
            return intendedBackupTime;
        }

        long dayOffset = Math.floorDiv(intendedBackupTime - Durations.Units.Interval.parseTime("00:00"),
                Durations.Units.Interval.ONE_DAY.toMillis()) * Durations.Units.Interval.ONE_DAY.toMillis();
        long startExcludingIntervalTime = dayOffset + Durations.Units.Interval.parseTime(
                backupSchedule.getStartExcludingIntervalTime());
        long endExcludingIntervalTime = dayOffset + Durations.Units.Interval.parseTime(
                backupSchedule.getEndExcludingIntervalTime());

        // If the start stamp is behind the end stamp, just compare as normal
        if (startExcludingIntervalTime < endExcludingIntervalTime) {
            // Window inside one day, for example 09:00 to 17:00: a time of 12:00 becomes 17:00.
            // The bounds themselves are not inside the window.
            return ((intendedBackupTime > startExcludingIntervalTime)
                    && (intendedBackupTime < endExcludingIntervalTime))
                    ? endExcludingIntervalTime
                    : intendedBackupTime;
        } else {
            // Window across midnight, for example 22:00 to 06:00: a time after 22:00 becomes 06:00
            // the next day, and a time before 06:00 becomes 06:00. Equal bounds also land here, so
            // every time except that exact instant is moved.
            if (intendedBackupTime > startExcludingIntervalTime) {
                return endExcludingIntervalTime + Durations.Units.Interval.ONE_DAY.toMillis();
            } else if (intendedBackupTime < endExcludingIntervalTime) {
                return endExcludingIntervalTime;
            } else return intendedBackupTime;
        }
    }

    public boolean startBackupNow() {
        synchronized (lock) {

            // If the backup is already running, ignore user input
            if (backupRunning.get()) {
                return false;
            }

            // A manual start clears any pause.
            pausedUntil = 0;

            startBackupTask(false);
            return true;
        }
    }

    /**
     * Blocks the caller, waiting briefly between checks, until the runner thread clears
     * backupRunning. currentTaskFuture is null until a task has been submitted.
     */
    public void stopBackupTask() {
        currentTask.cancel();
        if (currentTaskFuture != null) {
            currentTaskFuture.cancel(true);  // interrupt if running
        }

        // Block until the running task has finished.
        while (backupRunning.get()) {
            ThreadUtils.waitBriefly();
        }
    }

    public long getNextBackupTime() {
        return nextBackupTime;
    }

    public void pause() {
        // Set before stopping, so the check task skips every due backup until the pause ends.
        pausedUntil = System.currentTimeMillis() + (pauseDuration);

        stopBackupTask();
    }

    public boolean isPaused() {
        return System.currentTimeMillis() < pausedUntil;
    }

    public long getPausedUntil() {
        return pausedUntil;
    }

    /**
     * A TimerTask that periodically checks whether the next scheduled backup is due
     * and, if so, starts it.
     */
    private class ScheduleCheckTask extends TimerTask {
        @Override
        public void run() {
            synchronized (lock) {
                LOGGER.trace("Check backup schedule.");
                long timeUntilNextScheduledBackupTask = nextBackupTime - System.currentTimeMillis();

                // Prevent backups until the client is registered.
                if (!BackupSetController.INSTANCE.isRegistered()) {
                    LOGGER.trace("Backup schedule not applicable, client not yet registered.");
                    // While unregistered, the due time slides forward one check interval per
                    // check, so it never falls due.
                    nextBackupTime = nextBackupTime + Durations.Units.Interval.CHECK_INTERVAL.toMillis();
                    return;
                }

                if (timeUntilNextScheduledBackupTask > 0) {
                    LOGGER.trace("Next backup task will be starting in "
                            + Durations.Units.Interval.formatDuration(timeUntilNextScheduledBackupTask));
                    return;
                }

                // If currentSystemTime >= nextBackupTime we should have a backup
                if (System.currentTimeMillis() >= nextBackupTime) {

                    // If the backup is paused, then skip.
                    if (isPaused())  {
                        LOGGER.trace("Backup engine is paused. Waiting untill user resumes or {} more pass.",
                                Durations.Units.Interval.formatDuration(pausedUntil -
                                    System.currentTimeMillis()));
                        return;   
                    }   
                    
                    // If the backup is running, try again next interval.
                    if (backupRunning.get()) {
                        LOGGER.trace("Backup task in progress, waiting for completion "
                                + "before starting the next task.");
                        return;  
                    }

                    // If the console client is connected, wait until it is closed
                    if (AppContext.INSTANCE.getMessageBus().isConnected("Console Client")) {
                        LOGGER.trace("Console connected, waiting for closing before starting the next task.");
                        return;
                    }

                    // Next backup is already scheduled (must be done first)
                    // Start the backup
                    scheduleFollowingBackup();
                    // The next due time is stepped from the old due time, not from when this
                    // backup finishes.
                    startBackupTask(true);
                }
            }
        }
    }
}
