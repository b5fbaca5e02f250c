package com.ralvotec.model;

/**
 * A file of a category as the categories-files editor shows it, with its tick. The tick the
 * file had when it was loaded is kept apart, so a save sends only the files whose tick changed.
 * The get/set pairs let JAXB carry it in the messages; the initial tick stays on this side.
 */
public class CategoryBackupSetFile {

    private long fileId;
    private String path;
    private long categoryId;
    private String categoryName;
    /** Size in bytes. */
    private long size;
    /** Last-modified time in epoch ms; 0 when unknown. */
    private long lastModified;
    private boolean selected;
    private boolean initialSelection;

    public CategoryBackupSetFile() {
    }

    public CategoryBackupSetFile(long fileId, String path, long categoryId, String categoryName,
            long size, boolean selected) {
        this.fileId = fileId;
        this.path = path;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.size = size;
        this.selected = selected;
        this.initialSelection = selected;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Takes the current tick as the one the file was loaded with.
     */
    public void setInitialSelection() {
        this.initialSelection = selected;
    }

    /**
     * @return true when the tick differs from the one the file was loaded with
     */
    public boolean isSelectionModified() {
        return selected != initialSelection;
    }

    @Override
    public String toString() {
        return "CategoryBackupSetFile{fileId=" + fileId + ", path=" + path + ", categoryId="
                + categoryId + ", categoryName=" + categoryName + ", size=" + size
                + ", lastModified=" + lastModified + ", selected=" + selected + "}";
    }
}
