package com.ralvotec.model;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A report of the backup state, sent from the service to the status window. Each event says
 * whether a backup is running, when the next one is due, until when backups are paused, the
 * quota impact, and, while files are processed, the current file and how far it got.
 * <p>
 * The events of one backup chain: each factory that takes the previous event keeps its state
 * and changes only what the step is about. The failed and warning marks persist from one event
 * to the next until a backup start; the service's marker keeps them and writes them into every
 * event it passes on. Events are compared on their state alone, so the time stamp and the
 * cached flag play no part in equality. The get/set pairs let JAXB carry it in the messages.
 */
public class BackupEvent {

    /**
     * The last time stamp given in this program: two events made within one millisecond still
     * get different time stamps, in the order they were made.
     */
    private static final AtomicLong lastTimestamp = new AtomicLong();

    /** Epoch ms of the event; the status window ignores events older than the last one. */
    private long eventTimestamp;
    private boolean backupOperationInProgress;
    /** Epoch ms of the next scheduled backup. */
    private long nextBackupTimestamp;
    /** Epoch ms until which backups are paused; 0 or a past time means not paused. */
    private long resumeBackupTimestamp;
    private QuotaImpact quotaImpact;
    /** Path of the file being processed, or null. */
    private String filePath;
    /** Bytes processed: of the whole file when it is done, else since the previous event. */
    private long processedSize;
    /** Bytes per millisecond since the upload began. */
    private double transferRate;
    private boolean markingBackupStart;
    private boolean markingFailedBackup;
    private boolean markingWarningBackup;
    /** True when the event is a replay of the last one known, not a new one. */
    private boolean cached;

    /**
     * Creates a status event stamped now.
     */
    public BackupEvent() {
        this.eventTimestamp = lastTimestamp.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    }

    /**
     * @return an empty status event with time stamp 0, older than any real event
     */
    public static BackupEvent defaultEvent() {
        BackupEvent event = new BackupEvent();
        event.eventTimestamp = 0;
        return event;
    }

    /**
     * @return the event that marks the start of a backup
     */
    public static BackupEvent startBackup() {
        BackupEvent event = new BackupEvent();
        event.backupOperationInProgress = true;
        event.markingBackupStart = true;
        return event;
    }

    /**
     * @param quotaImpact         the current quota impact; may be null
     * @param nextBackupTimestamp epoch ms of the next scheduled backup
     * @param pausedUntil         epoch ms until which backups are paused
     * @return the event that says no backup is running
     */
    public static BackupEvent noOperation(QuotaImpact quotaImpact, long nextBackupTimestamp,
            long pausedUntil) {
        BackupEvent event = new BackupEvent();
        event.quotaImpact = quotaImpact;
        event.nextBackupTimestamp = nextBackupTimestamp;
        event.resumeBackupTimestamp = pausedUntil;
        return event;
    }

    public static BackupEvent beforeRemoveFiles(QuotaImpact quotaImpact) {
        BackupEvent event = new BackupEvent();
        event.backupOperationInProgress = true;
        event.quotaImpact = quotaImpact;
        return event;
    }

    public static BackupEvent beforeBackupFiles(QuotaImpact quotaImpact) {
        return beforeRemoveFiles(quotaImpact);
    }

    /**
     * @param previous the last event of the backup; may be null
     */
    public static BackupEvent startingProcessingFile(BackupEvent previous, BackupSetFile file) {
        return fileEvent(previous, file, 0);
    }

    /**
     * @param processedSize the bytes processed for the file
     */
    public static BackupEvent doneProcessingFile(BackupEvent previous, BackupSetFile file,
            long processedSize) {
        return fileEvent(previous, file, processedSize);
    }

    /**
     * Marks the backup with a warning.
     */
    public static BackupEvent warningBackup(BackupEvent previous, BackupSetFile file,
            long processedSize) {
        BackupEvent event = fileEvent(previous, file, processedSize);
        event.markingWarningBackup = true;
        return event;
    }

    /**
     * Marks the backup as failed.
     */
    public static BackupEvent failedBackup(BackupEvent previous, BackupSetFile file,
            long processedSize) {
        BackupEvent event = fileEvent(previous, file, processedSize);
        event.markingFailedBackup = true;
        return event;
    }

    /**
     * Reports progress on the previous event's file.
     *
     * @param bytesSinceUpdate the bytes processed since the previous progress event
     * @param transferRate     bytes per millisecond since the upload began
     */
    public static BackupEvent processingFile(BackupEvent previous, long bytesSinceUpdate,
            double transferRate) {
        BackupEvent event = chain(previous);
        event.processedSize = bytesSinceUpdate;
        event.transferRate = transferRate;
        return event;
    }

    private static BackupEvent fileEvent(BackupEvent previous, BackupSetFile file,
            long processedSize) {
        BackupEvent event = chain(previous);
        event.filePath = file.getPath();
        event.processedSize = processedSize;
        return event;
    }

    /**
     * A new event of a running backup that keeps the previous event's state and file; the
     * marks are left to the marker.
     */
    private static BackupEvent chain(BackupEvent previous) {
        BackupEvent event = new BackupEvent();
        event.backupOperationInProgress = true;
        if (previous != null) {
            event.nextBackupTimestamp = previous.nextBackupTimestamp;
            event.resumeBackupTimestamp = previous.resumeBackupTimestamp;
            event.quotaImpact = previous.quotaImpact;
            event.filePath = previous.filePath;
        }
        return event;
    }

    public long getEventTimestamp() {
        return eventTimestamp;
    }

    public void setEventTimestamp(long eventTimestamp) {
        this.eventTimestamp = eventTimestamp;
    }

    public boolean getBackupOperationInProgress() {
        return backupOperationInProgress;
    }

    public void setBackupOperationInProgress(boolean backupOperationInProgress) {
        this.backupOperationInProgress = backupOperationInProgress;
    }

    public long getNextBackupTimestamp() {
        return nextBackupTimestamp;
    }

    public void setNextBackupTimestamp(long nextBackupTimestamp) {
        this.nextBackupTimestamp = nextBackupTimestamp;
    }

    public long getResumeBackupTimestamp() {
        return resumeBackupTimestamp;
    }

    public void setResumeBackupTimestamp(long resumeBackupTimestamp) {
        this.resumeBackupTimestamp = resumeBackupTimestamp;
    }

    public QuotaImpact getQuotaImpact() {
        return quotaImpact;
    }

    public void setQuotaImpact(QuotaImpact quotaImpact) {
        this.quotaImpact = quotaImpact;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean getMarkingBackupStart() {
        return markingBackupStart;
    }

    public void setMarkingBackupStart(boolean markingBackupStart) {
        this.markingBackupStart = markingBackupStart;
    }

    public boolean getMarkingFailedBackup() {
        return markingFailedBackup;
    }

    public void setMarkingFailedBackup(boolean markingFailedBackup) {
        this.markingFailedBackup = markingFailedBackup;
    }

    public boolean getMarkingWarningBackup() {
        return markingWarningBackup;
    }

    public void setMarkingWarningBackup(boolean markingWarningBackup) {
        this.markingWarningBackup = markingWarningBackup;
    }

    public boolean getCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BackupEvent)) {
            return false;
        }
        BackupEvent event = (BackupEvent) other;
        return backupOperationInProgress == event.backupOperationInProgress
                && nextBackupTimestamp == event.nextBackupTimestamp
                && resumeBackupTimestamp == event.resumeBackupTimestamp
                && Objects.equals(quotaImpact, event.quotaImpact)
                && Objects.equals(filePath, event.filePath)
                && processedSize == event.processedSize
                && Double.compare(transferRate, event.transferRate) == 0
                && markingBackupStart == event.markingBackupStart
                && markingFailedBackup == event.markingFailedBackup
                && markingWarningBackup == event.markingWarningBackup;
    }

    @Override
    public int hashCode() {
        return Objects.hash(backupOperationInProgress, nextBackupTimestamp,
                resumeBackupTimestamp, quotaImpact, filePath, processedSize, transferRate,
                markingBackupStart, markingFailedBackup, markingWarningBackup);
    }

    @Override
    public String toString() {
        return "BackupEvent{eventTimestamp=" + eventTimestamp
                + ", backupOperationInProgress=" + backupOperationInProgress
                + ", nextBackupTimestamp=" + nextBackupTimestamp
                + ", resumeBackupTimestamp=" + resumeBackupTimestamp
                + ", quotaImpact=" + quotaImpact + ", filePath=" + filePath
                + ", processedSize=" + processedSize + ", transferRate=" + transferRate
                + ", markingBackupStart=" + markingBackupStart
                + ", markingFailedBackup=" + markingFailedBackup
                + ", markingWarningBackup=" + markingWarningBackup + ", cached=" + cached + "}";
    }
}
