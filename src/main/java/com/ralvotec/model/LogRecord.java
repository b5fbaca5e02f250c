package com.ralvotec.model;

/**
 * One line of the backup log: when a file version was handled, why, which one and how it ended.
 * The reason code is a {@code BackupReason.Type} code and the status code a {@link Status} code.
 */
public class LogRecord {

    /**
     * How handling a file version ended.
     */
    public enum Status {
        SUCCESS(0),
        UPLOAD_WARNING(1),
        UPLOAD_FAILED(2),
        FILE_NOT_FOUND(3),
        FILE_MODIFIED(4),
        ENCRYPTION_FAILED(5);

        private final int code;

        Status(int code) {
            this.code = code;
        }

        /**
         * @return the code of the status in the backup log
         */
        public int getCode() {
            return code;
        }
    }

    private final long timestamp;
    private final int reasonCode;
    private final String fileName;
    private final String path;
    private final long fileSize;
    private final int statusCode;

    /**
     * @param timestamp  epoch ms
     * @param reasonCode the {@code BackupReason.Type} code
     * @param fileName   the version's file name
     * @param path       the file's path or remote folder
     * @param fileSize   the version's size in bytes
     * @param statusCode the {@link Status} code
     */
    public LogRecord(long timestamp, int reasonCode, String fileName, String path, long fileSize,
            int statusCode) {
        this.timestamp = timestamp;
        this.reasonCode = reasonCode;
        this.fileName = fileName;
        this.path = path;
        this.fileSize = fileSize;
        this.statusCode = statusCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getReasonCode() {
        return reasonCode;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
