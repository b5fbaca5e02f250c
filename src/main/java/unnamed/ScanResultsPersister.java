/*
 * Stores the files matched during a scan in the backup database and turns them into a QuotaImpact.
 * prepare resets the user backup set and records the scanned categories as pending. onFileMatched
 * queues inserts and flushes them in batches. buildQuotaImpact flushes the rest, merges results,
 * classifies files and sums their sizes, then clears the scan results. prepare must run before the
 * scan and buildQuotaImpact after it. Database errors become IllegalStateException, and a cancel
 * surfaces as ScanCanceledException from checkCanceled.
 */
package unnamed;

import com.ralvotec.model.BackupSetFileVersion;
import com.ralvotec.model.Category;
import com.ralvotec.model.QuotaImpact;
import com.ralvotec.model.BackupSet;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responsible for building the changes in quota based on the results of a scan.
 */
public class ScanResultsPersister extends ScanResultsProcessor {
    
    private static final Logger LOGGER = LogManager.getLogger(ScanResultsPersister.class);

    /**
     * When the queue reaches this size, it is flushed in one transaction. For example, 25000
     * matches give two flushes during the scan, and the last 5000 are flushed in buildQuotaImpact.
     */
    private static final int BATCH_SIZE = 10000;
    
    private final PersistentTransaction pendingResults = new PersistentTransaction("Persist Scan Results");
    /**
     * Sizes are added onto this instance, so each buildQuotaImpact call adds to the totals of
     * earlier calls.
     */
    private final QuotaImpact quotaImpact = new QuotaImpact(true);
    private final BackupSet pendingBackupSet;
    private final BackupSet userBackupSet;
    private final BackupSet scannedBackupSet;
    
    public ScanResultsPersister(BackupSet userBackupSet, BackupSet scannedBackupSet) {
        // Takes a snapshot of the current backup set at construction. It later separates pending
        // uploads from newly added files.
        this.pendingBackupSet = CategoryHelper.buildCurrentBackupSet();
        this.userBackupSet = userBackupSet;
        this.scannedBackupSet = scannedBackupSet;
    }

    @Override
    public void prepare() {

        checkCanceled();

        try {
            // Runs outside the transaction below, but sits inside the same try, so its
            // SQLException also becomes IllegalStateException.
            BackupDatabaseManager.INSTANCE.resetUserBackupSet();
            
            PersistentTransaction transaction = new PersistentTransaction("Save Pending Categories");
            scannedBackupSet.getCategories().forEach((category) -> 
                transaction.addOperation(() -> {
                    BackupDatabaseManager.INSTANCE.includePendingCategory(category);
                })
            );
            
            BackupDatabaseManager.INSTANCE.getDatabase().executeTransaction(transaction);
            
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not reset user scan results", ex);
        }
    }
    
    @Override
    public void onFileMatched(Category category, Path file, BasicFileAttributes attributes) {
        
        // The insert is deferred and captures the file, its attributes and its category.
        // checkCanceled runs when the transaction executes, so a cancel aborts the flush.
        pendingResults.addOperation(() -> {
                checkCanceled();
                BackupDatabaseManager.INSTANCE.insertScanResult(file, attributes, category);
        });
        
        if (pendingResults.getOperations().size() >= BATCH_SIZE) {
            persistResults();
        }
    }

    @Override
    public QuotaImpact buildQuotaImpact() {
        
        // Flushes the remaining queued inserts first, so the merge sees every match.
        persistResults();
        processScanResults();
        markRemovedAndDeletedFiles();
        computeAddedAndPendingFiles();
        computeCategoriesInfo();
        resetScanResults();

        return quotaImpact;
    }

    private void persistResults() {
        
        LOGGER.trace("Persising {} Results", pendingResults.getOperations().size());
        
        // An empty queue skips the transaction entirely.
        if (!pendingResults.getOperations().isEmpty()) {
            try {
                BackupDatabaseManager.INSTANCE.getDatabase().executeTransaction(pendingResults);
            } catch (SQLException ex) {
                throw new IllegalStateException("Could not persist user scan results", ex);
            }
        }
        
        LOGGER.trace("Finished Persising {} Results", pendingResults.getOperations().size());
        
        // Reached only if executeTransaction did not throw. On SQLException the actions stay queued.
        pendingResults.getOperations().clear();
    }

    private void processScanResults() {
        
        LOGGER.trace("Processing Scan Results");
        
        PersistentTransaction processResultsTransaction = new PersistentTransaction("Process Scan Results");
        // Checks for cancel before and after the merge, so a cancel during the merge fails the
        // transaction.
        processResultsTransaction.addOperation(() -> {
            checkCanceled();
            BackupDatabaseManager.INSTANCE.mergeScanResultsIntoUserBackupSet();
            checkCanceled();
        });
        try {
            BackupDatabaseManager.INSTANCE.getDatabase().executeTransaction(processResultsTransaction);
        } catch (SQLException ex) {
            throw new IllegalStateException("Could Not Process User Scan Results.", ex);
        }
        
        LOGGER.trace("Done Processing Scan Results");
    }
    
    private void markRemovedAndDeletedFiles() {
        
        LOGGER.trace("Identifying Removed And Locally Deleted Files");
        PersistentTransaction processBackupSetFilesState = new PersistentTransaction("Mark Files As Removed Or Locally Deleted");
        try {
            // Sorts each file not seen in this scan into one case. An already removed file adds
            // its backed-up versions to pendingRemoveSize (versions of 100 and 50 add 150). A file
            // outside the user set is queued to be marked removed and adds its backed-up versions
            // to removedSize. A file outside the scanned set is left alone. A scanned file missing
            // on disk is queued to be marked locally deleted.
            BackupDatabaseManager.INSTANCE.forEachUserBackupSetFileNotScanned((backupSetFile) -> {
                checkCanceled();
                if (backupSetFile.isRemovedFromBackupSet()) {
                    List<BackupSetFileVersion> removedVersions = BackupDatabaseManager.INSTANCE.getBackedUpVersions(backupSetFile);
                    if (removedVersions != null) {
                        removedVersions.forEach(version -> quotaImpact.setPendingRemoveSize(quotaImpact.getPendingRemoveSize() + version.getFileSize()));
                    }
                } else if (!CategoryHelper.matchesBackupSet(userBackupSet, backupSetFile)) {
                    // Marks are queued and run in one transaction after the iteration, rather than
                    // while it runs.
                    processBackupSetFilesState.addOperation(() -> {
                        checkCanceled();
                        BackupDatabaseManager.INSTANCE.markUserFileRemoved(backupSetFile);
                    });
                    List<BackupSetFileVersion> backedUpVersions = BackupDatabaseManager.INSTANCE.getBackedUpVersions(backupSetFile);
                    if (backedUpVersions != null) {
                        backedUpVersions.forEach(version -> quotaImpact.setRemovedSize(quotaImpact.getRemovedSize() + version.getFileSize()));
                    }
                } else if (!CategoryHelper.matchesBackupSet(scannedBackupSet, backupSetFile)) {
                    // The current category/manual selection is not rescanned and the file matches a user category, no further processing is needed.
                } else if (!Paths.get(backupSetFile.getPath()).toFile().exists()) {
                    processBackupSetFilesState.addOperation(() -> {
                        checkCanceled();
                        BackupDatabaseManager.INSTANCE.markUserFileLocallyDeleted(backupSetFile);
                    });
                }
            });
        } catch (SQLException ex) {
            throw new IllegalStateException("Could Not Retrieve Quota Of Removed Or Locally Deleted Files.", ex);
        }
        LOGGER.trace("Done Identifying Removed And Locally Deleted Files");

        LOGGER.trace("Marking Backup Set Files As Removed Or Locally Deleted");
        if (!processBackupSetFilesState.getOperations().isEmpty()) {
            try {
                BackupDatabaseManager.INSTANCE.getDatabase().executeTransaction(processBackupSetFilesState);
            } catch (SQLException ex) {
                throw new IllegalStateException("Could Mark Backup Set Files As Removed Or Locally Deleted", ex);
            }
        }
        LOGGER.trace("Done Marking Backup Set Files As Removed Or Locally Deleted");
    }
    
    private void computeAddedAndPendingFiles() {
        
        LOGGER.trace("Identifying Added and Pending Files");
        
        try {
            // Counts only pending files the user set accepts. A file also in the current backup
            // set adds its pending version to pendingUploadSize, and any other adds it to
            // addedSize. For example, a 2 MB version in both sets adds 2 MB to pendingUploadSize.
            BackupDatabaseManager.INSTANCE.forEachPendingUserBackupSetFile((backupSetFile) -> {
                checkCanceled();
                if (CategoryHelper.matchesBackupSet(userBackupSet, backupSetFile)) {
                    if (CategoryHelper.matchesBackupSet(pendingBackupSet, backupSetFile)) {
                        quotaImpact.setPendingUploadSize(quotaImpact.getPendingUploadSize() + BackupDatabaseManager.INSTANCE.getPendingUserVersion(backupSetFile).getFileSize());
                    } else {
                        quotaImpact.setAddedSize(quotaImpact.getAddedSize() + BackupDatabaseManager.INSTANCE.getPendingUserVersion(backupSetFile).getFileSize());
                    }
                }
            });
        } catch (SQLException ex) {
            throw new IllegalStateException("Could Not Identify Added and Pending Files", ex);
        }
        
        LOGGER.trace("Done Identifying Added and Pending Files");
    }
    
    private void computeCategoriesInfo() {
        LOGGER.trace("Computing Categories Info.");
        try {
            checkCanceled();
            // Replaces the details with the per-category figures from the database.
            quotaImpact.setDetails(BackupDatabaseManager.INSTANCE.getPendingCategoryInfos());
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not compute pending upload quota.", ex);
        }
        LOGGER.trace("Done Computing Categories Info");
    }
    
    private void resetScanResults() {
        try {
            // A failure here is only logged, so the quota impact is still returned.
            BackupDatabaseManager.INSTANCE.resetScanResults();
        } catch (SQLException ex) {
            LOGGER.warn("Could not reset scan results. Ignoring, since they will be reset anyway at the next scan");
        }
    }
}
