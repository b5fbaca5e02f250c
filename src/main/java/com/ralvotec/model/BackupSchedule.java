package com.ralvotec.model;

/**
 * When backups run: either continuously, one every interval, or once a day at a fixed time.
 * The continuous kind can have an exclusion window in which no backup starts. Times are "HH:mm"
 * texts, 24 h, in local time.
 */
public class BackupSchedule {

    private final boolean continuous;
    private final String dailyTime;
    private final boolean excludingInterval;
    private final String startExcludingIntervalTime;
    private final String endExcludingIntervalTime;

    public BackupSchedule(boolean continuous, String dailyTime, boolean excludingInterval,
            String startExcludingIntervalTime, String endExcludingIntervalTime) {
        this.continuous = continuous;
        this.dailyTime = dailyTime;
        this.excludingInterval = excludingInterval;
        this.startExcludingIntervalTime = startExcludingIntervalTime;
        this.endExcludingIntervalTime = endExcludingIntervalTime;
    }

    public boolean getIsContinuous() {
        return continuous;
    }

    /**
     * @return the "HH:mm" time of the daily backup
     */
    public String getDailyTime() {
        return dailyTime;
    }

    public boolean getIsExcludingInterval() {
        return excludingInterval;
    }

    /**
     * @return the "HH:mm" start of the exclusion window
     */
    public String getStartExcludingIntervalTime() {
        return startExcludingIntervalTime;
    }

    /**
     * @return the "HH:mm" end of the exclusion window; before the start, the window runs across
     * midnight
     */
    public String getEndExcludingIntervalTime() {
        return endExcludingIntervalTime;
    }
}
