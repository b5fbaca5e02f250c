package com.ralvotec.model;

import java.util.List;

/**
 * What the backup set costs or will cost in storage quota, built up field by field by the scans,
 * the service and the backup task.
 * <p>
 * A preview is the result of scanning a selection the user has not saved yet: its added and
 * removed sizes tell how the quota would change. Otherwise it describes the saved backup set, and
 * during a backup the pending files and pending size are those of the current phase (removals,
 * then uploads). Sizes are in bytes. The get/set pairs let JAXB carry it in the messages.
 */
public class QuotaImpact {

    private boolean preview;
    private long pendingFiles;
    private long pendingSize;
    private long pendingRemoveSize;
    private long pendingUploadSize;
    private long removedSize;
    private long addedSize;
    private List<CategoryInfo> details;

    public QuotaImpact() {
    }

    /**
     * @param preview true for the result of scanning an unsaved selection
     */
    public QuotaImpact(boolean preview) {
        this.preview = preview;
    }

    public long getPendingFiles() {
        return pendingFiles;
    }

    public void setPendingFiles(long pendingFiles) {
        this.pendingFiles = pendingFiles;
    }

    public long getPendingSize() {
        return pendingSize;
    }

    public void setPendingSize(long pendingSize) {
        this.pendingSize = pendingSize;
    }

    public long getPendingRemoveSize() {
        return pendingRemoveSize;
    }

    public void setPendingRemoveSize(long pendingRemoveSize) {
        this.pendingRemoveSize = pendingRemoveSize;
    }

    public long getPendingUploadSize() {
        return pendingUploadSize;
    }

    public void setPendingUploadSize(long pendingUploadSize) {
        this.pendingUploadSize = pendingUploadSize;
    }

    public long getRemovedSize() {
        return removedSize;
    }

    public void setRemovedSize(long removedSize) {
        this.removedSize = removedSize;
    }

    public long getAddedSize() {
        return addedSize;
    }

    public void setAddedSize(long addedSize) {
        this.addedSize = addedSize;
    }

    /**
     * @return the files and size per category, or null when they were not computed
     */
    public List<CategoryInfo> getDetails() {
        return details;
    }

    public void setDetails(List<CategoryInfo> details) {
        this.details = details;
    }

    /**
     * @return true when files are waiting to be uploaded or removed
     */
    public boolean showsPendingOperations() {
        return pendingFiles != 0;
    }

    @Override
    public String toString() {
        return "QuotaImpact{preview=" + preview + ", pendingFiles=" + pendingFiles
                + ", pendingSize=" + pendingSize + ", pendingRemoveSize=" + pendingRemoveSize
                + ", pendingUploadSize=" + pendingUploadSize + ", removedSize=" + removedSize
                + ", addedSize=" + addedSize + ", details=" + details + "}";
    }
}
