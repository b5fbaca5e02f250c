package com.ralvotec.settings.model;

/**
 * The names of the user settings. Each name carries the key under which its value is kept in
 * settings.properties in the data directory.
 */
public enum SettingName {

    /** Loopback TCP port on which the backup service listens for the console. */
    SERVICE_PORT("service.port"),
    /** host:port of the storage server. */
    STORAGE_HOST("storage.host"),
    /** Account on the storage server. Empty until the client is registered. */
    STORAGE_ACCOUNT("storage.account"),
    /** Secret of the storage account. Empty until the client is registered. */
    STORAGE_SECRET("storage.secret"),
    /** Container on the storage server that holds this client's backups. */
    STORAGE_CONTAINER("storage.container"),
    /** Days a removed or locally deleted file is kept in the backup. */
    RETENTION_DAYS("retention.days"),
    /** Versions kept per file. */
    MAX_VERSIONS("max.versions"),
    /** Quota limit in bytes. */
    QUOTA_LIMIT("quota.limit"),
    /** true to leave hidden files out of the scans. */
    EXCLUDE_HIDDEN("exclude.hidden"),
    /** true to leave operating system and program files out of the scans. */
    EXCLUDE_OS("exclude.os"),
    /** true for a continuous schedule, false for a daily one. */
    SCHEDULE_CONTINUOUS("schedule.continuous"),
    /** Minutes between two backups of the continuous schedule. */
    CONTINUOUS_INTERVAL("schedule.interval.minutes"),
    /** HH:mm time of the daily backup. */
    DAILY_TIME("schedule.daily.time"),
    /** true when no backup may start inside the exclusion window. */
    EXCLUSION_ENABLED("schedule.exclusion.enabled"),
    /** HH:mm start of the exclusion window. */
    EXCLUSION_START("schedule.exclusion.start"),
    /** HH:mm end of the exclusion window. */
    EXCLUSION_END("schedule.exclusion.end"),
    /** Comma-separated regular expressions; a file is backed up when its name matches one. */
    FILE_NAME_PATTERNS("backup.file.patterns"),
    /** Largest file backed up, in bytes; 0 means no limit. */
    MAX_FILE_SIZE("backup.max.file.size"),
    /** Epoch milliseconds of the last backup run that reached its end uncancelled. */
    LAST_INTEGRITY_CHECK("last.integrity.check");

    private final String key;

    SettingName(String key) {
        this.key = key;
    }

    /**
     * @return the key of this setting in settings.properties
     */
    public String getKey() {
        return key;
    }
}
