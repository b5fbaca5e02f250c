/*
 * Turns disk scan matches into a QuotaImpact through the backup database. prepare clears old scan
 * results. onFileMatched queues one insert for each matched file and flushes the queue in a
 * transaction whenever it reaches the batch size. buildQuotaImpact then writes the remaining
 * inserts, merges the results into the backup set, and marks files as removed or locally deleted
 * against a backup set snapshot taken at construction. It then fills in the pending remove,
 * pending upload and category figures and clears the scan results. Most database operations call
 * checkCanceled, so a cancel can abort processing between or inside transactions.
 */
package unnamed;

import com.ralvotec.model.BackupSet;
import com.ralvotec.model.BackupSetFile;
import com.ralvotec.model.Category;
import com.ralvotec.model.QuotaImpact;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiskScanResultsPersister extends ScanResultsProcessor {
    private static final Logger LOGGER = LogManager.getLogger(DiskScanResultsPersister.class);
    /**
     * The queue is flushed once it holds this many inserts. For example, 120000 matches give two
     * flushes of 50000 from onFileMatched and a final 20000 from buildQuotaImpact.
     */
    private static final int PERSIST_BATCH_SIZE = 50000;

    /**
     * A single reused transaction that holds the queued inserts and is emptied after each
     * successful flush.
     */
    private final PersistentTransaction persistResults = new PersistentTransaction("Persist Scan Results");
    /**
     * Filled by the compute steps in buildQuotaImpact and returned as is.
     */
    private final QuotaImpact quotaImpact = new QuotaImpact(false);

    private final BackupSet currentBackupSet;

    public DiskScanResultsPersister() {
        // Built once here, so every file in markRemovedOrDeletedFiles is matched against the same
        // category state.
        currentBackupSet = CategoryHelper.buildCurrentBackupSet();
    }

    @Override
    public void prepare() {
        try {
            checkCanceled();
            // Clears any earlier scan rows before new matches are inserted, so the merge in
            // buildQuotaImpact works only on this scan's rows.
            BackupDatabaseManager.INSTANCE.resetScanResults();
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not reset user scan results", ex);
        }
    }

    @Override
    public void onFileMatched(Category category, Path file, BasicFileAttributes attributes) {
        // The insert is deferred, and the checkCanceled inside it lets a cancel stop a flush
        // partway through the batch.
        persistResults.addOperation(() -> {
            checkCanceled();
            BackupDatabaseManager.INSTANCE.insertScanResult(file, attributes, category);
        });

        if (persistResults.getOperations().size() >= PERSIST_BATCH_SIZE) {
            persistPendingResults();
        }
    }

    @Override
    public QuotaImpact buildQuotaImpact() {
        // Queued inserts below the batch size are written first so that the merge sees every
        // match.
        persistPendingResults();

        // The order matters. The merge comes before the marking so that file states reflect this
        // scan, and the quota queries run after the marks are written.
        processScanResults();
        markRemovedOrDeletedFiles();

        computePendingRemoveQuota();
        computePendingUploadQuota();
        computeCategoriesInfo();

        resetScanResultsQuietly();

        return quotaImpact;
    }

    /**
     * No transaction runs for an empty queue. A SQLException is wrapped in IllegalStateException,
     * which stops buildQuotaImpact at this step.
     */
    private void persistPendingResults() {
        LOGGER.trace("Persising {} Results", persistResults.getOperations().size());

        if (!persistResults.getOperations().isEmpty()) {
            try {
                BackupDatabaseManager.INSTANCE.getDatabase().executeTransaction(persistResults);
            } catch (SQLException ex) {
                throw new IllegalStateException("Could not persist scan results", ex);
            }
        }

        LOGGER.trace("Finished Persising {} Results", persistResults.getOperations().size());
        // Not reached when executeTransaction throws, so the failed operations stay queued.
        persistResults.getOperations().clear();
    }

    private void processScanResults() {
        LOGGER.trace("Processing Scan Results");

        PersistentTransaction processResultsTransaction = new PersistentTransaction("Process Scan Results");
        // The whole merge is a single operation in its own transaction.
        processResultsTransaction.addOperation(() -> {
            checkCanceled();

            BackupDatabaseManager.INSTANCE.mergeScanResultsIntoBackupSet();
        });
        try {
            BackupDatabaseManager.INSTANCE.getDatabase().executeTransaction(processResultsTransaction);
        } catch (SQLException ex) {
            throw new IllegalStateException("Could Not Process Scan Results.", ex);
        }

        LOGGER.trace("Done Processing Scan Results");
    }

    private void markRemovedOrDeletedFiles() {
        LOGGER.trace("Identifying Removed And Locally Deleted Files");
        PersistentTransaction processBackupSetFilesState = new PersistentTransaction("Mark Files As Removed Or Locally Deleted");
        try {
            // Each file's last known categories are compared with those it matches now. Every
            // category that no longer matches gets a removal, and the resulting operations run
            // together in one transaction after the iteration ends.
            BackupDatabaseManager.INSTANCE.forEachBackupSetFile(backupSetFile -> {
                checkCanceled();

                List<Category> matchedCategories = CategoryHelper.findMatchingCategories(currentBackupSet, backupSetFile);
                // For example, last known {A, B} against a current match of {B} gives
                // removedCategories {A}.
                List<Category> removedCategories = BackupDatabaseManager.INSTANCE.getLastKnownMatchingCategories(backupSetFile).stream()
                        .filter(category -> {
                            return !matchedCategories.contains(category);
                        })
                        .collect(Collectors.toList());

                removedCategories.forEach(removedCategory -> processBackupSetFilesState
                        .addOperation(() -> BackupDatabaseManager.INSTANCE.removeFileFromCategory(removedCategory, backupSetFile))
                );

                // A file that matches no category at all is marked removed and skips the disk
                // check.
                if (matchedCategories.isEmpty()) {
                    processBackupSetFilesState.addOperation(() -> {
                        checkCanceled();
                        BackupDatabaseManager.INSTANCE.markFileRemoved(backupSetFile);
                    });
                } else {
                    Path backupSetFilePath = Paths.get(backupSetFile.getPath());
                    File backupSetFileOnDisk = backupSetFilePath.toFile();
                    // Existence is checked during iteration, not when the queued operation later
                    // runs.
                    if (!backupSetFileOnDisk.exists()) {
                        processBackupSetFilesState.addOperation(() -> {
                            checkCanceled();
                            BackupDatabaseManager.INSTANCE.markFileLocallyDeleted(backupSetFile);
                        });
                    }
                }
            });
        } catch (SQLException ex) {
            throw new IllegalStateException("Could Not Retrieve Quota Of Removed Or Locally Deleted Files.",
                    ex
            );
        }
        LOGGER.trace("Done Identifying Removed And Locally Deleted Files");

        LOGGER.trace("Marking Backup Set Files As Removed Or Locally Deleted");
        // The transaction is skipped when no file needed a change.
        if (!processBackupSetFilesState.getOperations().isEmpty()) {
            try {
                BackupDatabaseManager.INSTANCE.getDatabase().executeTransaction(processBackupSetFilesState);
            } catch (SQLException ex) {
                throw new IllegalStateException("Could Mark Backup Set Files As Removed Or Locally Deleted",
                        ex
                );
            }
        }
        LOGGER.trace("Done Marking Backup Set Files As Removed Or Locally Deleted");
    }

    private void computePendingRemoveQuota() {
        LOGGER.trace("Computing Pending Remove Quota.");
        try {
            checkCanceled();
            // Read from the database after the marking transaction has been written.
            quotaImpact.setPendingRemoveSize(BackupDatabaseManager.INSTANCE.getPendingQuota());
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not compute pending remove quota.", ex);
        }
        LOGGER.trace("Done Computing Remove Upload Quota");
    }

    private void computePendingUploadQuota() {
        LOGGER.trace("Computing Pending Upload Quota.");
        try {
            checkCanceled();
            quotaImpact.setPendingUploadSize(BackupDatabaseManager.INSTANCE.getPendingUserQuota());
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not compute pending upload quota.", ex);
        }
        LOGGER.trace("Done Computing Pending Upload Quota");
    }

    private void computeCategoriesInfo() {
        LOGGER.trace("Computing Categories Info.");
        try {
            checkCanceled();
            quotaImpact.setDetails(BackupDatabaseManager.INSTANCE.getIncludedCategoryInfos());
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not compute pending upload quota.", ex);
        }
        LOGGER.trace("Done Computing Categories Info");
    }

    private void resetScanResultsQuietly() {
        try {
            BackupDatabaseManager.INSTANCE.resetScanResults();
        } catch (SQLException ex) {
            // A failure here is only logged, and the quota impact is still returned.
            LOGGER.warn("Could not reset scan results. Ignoring, since they will be reset anyway at the next scan");
        }
    }

}
