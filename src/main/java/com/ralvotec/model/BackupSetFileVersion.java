package com.ralvotec.model;

/**
 * One version of a backup set file. A version has no id of its own: it is told apart by its
 * file, size and last-modified time. A size of -1 marks a deletion.
 */
public class BackupSetFileVersion {

    private final long fileSize;
    private final long fileLastModified;

    public BackupSetFileVersion(long fileSize, long fileLastModified) {
        this.fileSize = fileSize;
        this.fileLastModified = fileLastModified;
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getFileLastModified() {
        return fileLastModified;
    }

    @Override
    public String toString() {
        return "BackupSetFileVersion{fileSize=" + fileSize + ", fileLastModified="
                + fileLastModified + "}";
    }
}
