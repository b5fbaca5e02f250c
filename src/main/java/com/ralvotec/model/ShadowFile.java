package com.ralvotec.model;

import java.io.File;

/**
 * A temporary copy of a file to back up, so the backup reads content that can't change under
 * it. Whoever gets one deletes it when done.
 */
public class ShadowFile {

    private final File file;

    public ShadowFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Deletes the copy.
     *
     * @return true if it was deleted
     */
    public boolean delete() {
        return file.delete();
    }
}
