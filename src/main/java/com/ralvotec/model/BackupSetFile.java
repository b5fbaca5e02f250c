package com.ralvotec.model;

/**
 * A file of the backup set as the database holds it. The state flags arrive as the database's
 * "0"/"1" strings; only "1" means true, so a missing (NULL) flag is false.
 */
public class BackupSetFile {

    private final long id;
    private final String path;
    private final boolean locallyDeleted;
    private final boolean backedUp;
    private final boolean removedFromBackupSet;
    private final String lastBackupTimestamp;
    private final String lastBackupHash;
    private final String lastBackupSize;
    private final BackupSetFileVersion version;

    public BackupSetFile(long id, String path, String isLocallyDeleted, String isBackedUp,
            String isRemovedFromBackupSet) {
        this(id, path, isLocallyDeleted, isBackedUp, isRemovedFromBackupSet, null, null, null);
    }

    /**
     * Also takes what the database knows of the last backup; each is null for a file never
     * backed up.
     */
    public BackupSetFile(long id, String path, String isLocallyDeleted, String isBackedUp,
            String isRemovedFromBackupSet, String lastBackupTimestamp, String lastBackupHash,
            String lastBackupSize) {
        this.id = id;
        this.path = path;
        this.locallyDeleted = "1".equals(isLocallyDeleted);
        this.backedUp = "1".equals(isBackedUp);
        this.removedFromBackupSet = "1".equals(isRemovedFromBackupSet);
        this.lastBackupTimestamp = lastBackupTimestamp;
        this.lastBackupHash = lastBackupHash;
        this.lastBackupSize = lastBackupSize;
        this.version = null;
    }

    /**
     * Creates a file with one of its versions and no id, as written to the metadata.
     */
    public BackupSetFile(String path, BackupSetFileVersion version) {
        this.id = 0;
        this.path = path;
        this.locallyDeleted = false;
        this.backedUp = false;
        this.removedFromBackupSet = false;
        this.lastBackupTimestamp = null;
        this.lastBackupHash = null;
        this.lastBackupSize = null;
        this.version = version;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the version given to the constructor, or null
     */
    public BackupSetFileVersion getVersion() {
        return version;
    }

    public boolean isRemovedFromBackupSet() {
        return removedFromBackupSet;
    }

    @Override
    public String toString() {
        return "BackupSetFile{id=" + id + ", path=" + path + ", locallyDeleted=" + locallyDeleted
                + ", backedUp=" + backedUp + ", removedFromBackupSet=" + removedFromBackupSet
                + ", lastBackupTimestamp=" + lastBackupTimestamp + ", lastBackupHash="
                + lastBackupHash + ", lastBackupSize=" + lastBackupSize + ", version=" + version
                + "}";
    }
}
