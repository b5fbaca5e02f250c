package unnamed;

import com.ralvotec.model.BackupSet;

/**
 * Scans the local drives for the files of a backup set's categories.
 */
public interface ScanService {

    /**
     * Blocks until the scan has ended, reporting each matching file to the listener.
     */
    void scan(BackupSet backupSetDefinition, CategoryFileVisitor.FileMatchedListener onFileMatched);

    /**
     * Stops a running scan and blocks until it has returned.
     */
    void cancelScan();
}
