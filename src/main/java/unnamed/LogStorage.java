package unnamed;

import com.ralvotec.model.LogRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The backup log: one CSV line per record appended to backup-log.csv in the data directory, with
 * the fields time (epoch ms), reason, file name, path, size and status. A field holding a comma, a
 * quote or a line break is quoted, with quotes doubled.
 */
public enum LogStorage {

    INSTANCE;

    private static final Logger LOGGER = LogManager.getLogger(LogStorage.class);
    private static final String LOG_FILE_NAME = "backup-log.csv";

    /**
     * Appends the record. A failed write is logged and the record is lost.
     */
    public synchronized void add(LogRecord record) {
        File logFile = new File(AppPaths.dataDirectory, LOG_FILE_NAME);
        String line = String.join(",",
                field(record.getTimestamp()),
                field(record.getReasonCode()),
                field(record.getFileName()),
                field(record.getPath()),
                field(record.getFileSize()),
                field(record.getStatusCode()));
        try (Writer writer = new FileWriter(logFile, StandardCharsets.UTF_8, true)) {
            writer.write(line);
            writer.write(System.lineSeparator());
        } catch (IOException ex) {
            LOGGER.error("Could not write to the backup log {}: {}", logFile, line, ex);
        }
    }

    private static String field(Object value) {
        String text = String.valueOf(value);
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }
}
