package unnamed;

import com.ralvotec.model.BackupSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A <tt>Singleton</tt> capable of scanning files based on a set of category definitions.
 */
public enum FileScanner implements ScanService {
    
    /**
     * Single shared instance. scan and cancelScan work on the same visitor field.
     */
    INSTANCE;
    
    private static final Logger LOGGER = LogManager.getLogger(FileScanner.class);

    private volatile boolean canceled = false;
    private volatile boolean idle = true;
    private CategoryFileVisitor categoryVisitor;

    /**
     * Blocks until every local drive has been walked. idle stays false during the walk and is
     * reset even if the walk throws.
     */
    public void scan(BackupSet backupSetDefinition, CategoryFileVisitor.FileMatchedListener onFileMatched) {
        
        idle = false;
        
        try {
            
            LOGGER.trace("Starting scan");
            
            categoryVisitor = new CategoryFileVisitor(backupSetDefinition);
            categoryVisitor.setFileMatchedListener(onFileMatched);
            
            // Each root path is walked separately
            CategoryHelper.listLocalDrives().stream().forEach(rootPath -> {
                // One visitor is reused for all drives. An IOException on one drive is logged, and
                // the remaining drives are still walked.
                try {
                    Files.walkFileTree(rootPath, categoryVisitor);
                } catch (IOException ex) {
                    LOGGER.warn("Failed to scan " + rootPath, ex);
                }
            });
            
            LOGGER.trace("Scan done");
            
        } finally {
            idle = true;
        }
    }

    /**
     * Blocks the caller, waiting briefly through ThreadUtils, until scan has returned. Requires a previous
     * scan, because the visitor is only created there.
     */
    public void cancelScan() {
        canceled = true;
        categoryVisitor.cancel();
        while (!idle) { // NOSONAR
            ThreadUtils.waitBriefly();
        }
        canceled = false;
    }
}
