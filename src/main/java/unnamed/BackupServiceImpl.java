/*
 * Registers the backup message handlers on the application bus and then serves the backup
 * service's requests from its own cached state. Scans run under a non-blocking lock and return
 * null when they cannot run. Saves build a PersistentTransaction and reload the cached categories,
 * manual selection and quota only after it commits. Each quota reload, and each change to the
 * in-progress flag, is dispatched as a BackupEvent through one shared event source. isPathValid
 * accepts a path only if its root was found by the last getChildren call.
 */
package unnamed;

import com.ralvotec.backup.localmessaging.SaveManualSelectionHandler;
import com.ralvotec.backup.localmessaging.RequestScanBackupSetHandler;
import com.ralvotec.backup.localmessaging.RequestScanCategoriesHandler;
import com.ralvotec.backup.localmessaging.RequestScanManualSelectionHandler;
import com.ralvotec.backup.localmessaging.RequestValidatePathHandler;
import com.ralvotec.backup.localmessaging.CancelBackupHandler;
import com.ralvotec.backup.localmessaging.CancelScanHandler;
import com.ralvotec.backup.localmessaging.events.BackupEventMarker;
import com.ralvotec.backup.localmessaging.NewBackupLocationHandler;
import com.ralvotec.backup.localmessaging.PauseBackupHandler;
import com.ralvotec.backup.localmessaging.RequestAvailableCategoriesHandler;
import com.ralvotec.backup.localmessaging.RequestBackupHandler;
import com.ralvotec.backup.localmessaging.RequestBackupSetHandler;
import com.ralvotec.backup.localmessaging.RequestCategoriesFilesHandler;
import com.ralvotec.backup.localmessaging.RequestChildrenHandler;
import com.ralvotec.backup.localmessaging.RequestDeleteCategoryHandler;
import com.ralvotec.backup.localmessaging.RequestIncludedCategoriesHandler;
import com.ralvotec.backup.localmessaging.RequestManualSelectionHandler;
import com.ralvotec.backup.localmessaging.RequestSaveCategoriesFilesHandler;
import com.ralvotec.backup.localmessaging.SaveBackupSetCategoriesHandler;
import com.ralvotec.model.BackupEvent;
import com.ralvotec.model.Category;
import com.ralvotec.model.CategoryBackupSetFile;
import com.ralvotec.model.LocalRoot;
import com.ralvotec.model.QuotaImpact;
import com.ralvotec.model.ScanDomain;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackupServiceImpl implements BackupService {

    private static final Logger LOGGER = LogManager.getLogger(BackupServiceImpl.class);

    /**
     * Roots that answered a file-store query in the last getChildren call; isDriveRoot checks
     * membership here.
     */
    private final List<Path> rootPaths = new ArrayList<>();
    private final BooleanProperty backupInProgress = new SimpleBooleanProperty(false);
    /**
     * Taken with tryLock by the scan methods, so a scan gives up at once when the lock is held
     * instead of waiting.
     */
    private final Lock backupLock = new ReentrantLock();

    /**
     * The cached lists stay null until reloadCategories runs; until then getAvailableCategories
     * and getIncludedCategories throw NullPointerException from the ArrayList copy.
     */
    private List<Category> categories;
    private List<Category> includedCategories;
    /**
     * Replaced as a whole on each reloadQuotaImpact; the in-progress listener also sends it, so it
     * may still be null there if no reload has run.
     */
    private QuotaImpact quotaImpact;
    private ScanDomain manualSelection;
    private final BackupEventSource backupEventDispatcher = new BackupEventMarker();

    public BackupServiceImpl() {

        AppContext.INSTANCE.getMessageBus().registerHandler(new NewBackupLocationHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestBackupHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new CancelBackupHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new PauseBackupHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestAvailableCategoriesHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestIncludedCategoriesHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestBackupSetHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestManualSelectionHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestScanBackupSetHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestScanCategoriesHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestScanManualSelectionHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new CancelScanHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new SaveBackupSetCategoriesHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new SaveManualSelectionHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestChildrenHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestValidatePathHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestCategoriesFilesHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestSaveCategoriesFilesHandler());
        AppContext.INSTANCE.getMessageBus().registerHandler(new RequestDeleteCategoryHandler());

        // Initialized before the listener below is attached, so the first flag change dispatches
        // through a ready source.
        backupEventDispatcher.initialize();

        // true sends a start event; false sends a no-operation event with the cached quota and the
        // scheduler's next and paused-until times.
        backupInProgress.addListener((observable, oldValue, newValue) -> {
            backupEventDispatcher.dispatch(
                    newValue ? BackupEvent.startBackup() : BackupEvent.noOperation(quotaImpact,
                            BackupScheduler.INSTACE.getNextBackupTime(),
                            BackupScheduler.INSTACE.getPausedUntil()));
        });
    }

    @Override
    public QuotaImpact scanManualSelection(ScanDomain manualSelection) {

        // The early return comes before the try, so the finally unlocks only a lock this call
        // really holds. Null means either that the lock was busy or that the scan threw.
        if (!backupLock.tryLock()) {
            LOGGER.warn("Scan failed: Backup Task already in progress.");
            return null;
        }
        try {
            return ScanExecutor.INSTANCE.scanManualSelection(manualSelection);
        } catch (Exception ex) {
            LOGGER.error("Scan failed!", ex);
            return null;
        } finally {
            backupLock.unlock();
        }
    }

    @Override
    public QuotaImpact scanCategories(List<Category> categories) {

        if (!backupLock.tryLock()) {
            LOGGER.warn("Scan failed: Backup Task already in progress.");
            return null;
        }

        try {
            return ScanExecutor.INSTANCE.scanCategories(categories);
        } catch (Exception ex) {
            LOGGER.error("Scan failed!", ex);
            return null;
        } finally {
            backupLock.unlock();
        }
    }

    @Override
    public QuotaImpact scanBackupSet() {
        if (!backupLock.tryLock()) {
            LOGGER.warn("Scan failed: Backup Task already in progress.");
            return null;
        }
        try {
            // The scan result is returned as is, while reloadQuotaImpact separately refreshes the
            // cached quota from the database and dispatches it.
            QuotaImpact result = ScanExecutor.INSTANCE.scanDisk();
            reloadQuotaImpact();
            return result;
        } catch (Exception ex) {
            LOGGER.error("Scan failed!", ex);
            return null;
        } finally {
            backupLock.unlock();
        }
    }

    @Override
    public void cancelScan() {
        // Not guarded by the lock, so it can be called while a scan holds it.
        ScanExecutor.INSTANCE.cancel();
    }

    @Override
    public boolean saveManualSelection(ScanDomain manualSelection, boolean usePendingBackupSet) {

        try {
            // Operations run in the order added. Caches are reloaded only after executeTransaction
            // returns normally, so a failure leaves them as they were.
            PersistentTransaction transaction = new PersistentTransaction("Save Manual Selection");

            if (usePendingBackupSet) {
                transaction.addOperation(() -> {
                    BackupDatabaseManager.INSTANCE.savePendingBackupSet();
                });
            }

            transaction.addOperation(() -> {
                // A false result is turned into an SQLException so the file write fails the whole
                // transaction and the method returns false.
                if (!ScanDomains.saveToFile(manualSelection, AppPaths.manualSelectionFile)) {
                    throw new SQLException("Could not save manual selection to file " + manualSelection);
                }
            });

            BackupDatabaseManager.INSTANCE.getDatabase().executeTransaction(transaction);

            // The manual selection is reloaded first so the backup set details are rebuilt against
            // what was just saved.
            reloadManualSelection();
            reloadBackupSetDetails();
            LOGGER.trace("Saved manual selection: {}", manualSelection);
            return true;

        } catch (SQLException ex) {
            LOGGER.error("Could not save manual selection", ex);
            return false;
        }
    }

    @Override
    public boolean saveCategories(List<Category> categories, boolean usePendingBackupSet) {

        try {
            PersistentTransaction transaction = new PersistentTransaction("Save Categories");

            if (usePendingBackupSet) {
                // The first step of the transaction, so it takes effect before any category step
                // executes and is rolled back with them.
                transaction.addOperation(BackupDatabaseManager.INSTANCE::savePendingBackupSet);
            }

            // Clears every inclusion and resets the sizes in both cached lists before the
            // per-category steps. Example: with C included, saving [A, B] excludes all, includes
            // A, then B, so C is dropped.
            transaction.addOperation(() -> {
                BackupDatabaseManager.INSTANCE.excludeAllCategories();
                // Uses the cached field this.categories, not the parameter of the same name.
                CategoryHelper.applyCategorySizes(this.categories, null);
                CategoryHelper.applyCategorySizes(includedCategories, null);
            });

            // One operation per category, each lambda capturing its own category, so an empty list
            // leaves nothing included.
            categories.forEach(category -> {
                transaction.addOperation(
                        () -> BackupDatabaseManager.INSTANCE.includeCategory(category));
            });

            BackupDatabaseManager.INSTANCE.getDatabase().executeTransaction(transaction);

            reloadCategories();
            reloadBackupSetDetails();
            return true;
        } catch (SQLException ex) {
            LOGGER.error("Could not save categories", ex);
            return false;
        }
    }

    @Override
    public boolean startBackup() {
        return BackupScheduler.INSTACE.startBackupNow();
    }

    @Override
    public void cancelBackup() {
        BackupScheduler.INSTACE.stopBackupTask();
    }

    @Override
    public void pauseBackup() {
        BackupScheduler.INSTACE.pause();
    }

    @Override
    public List<Category> getAvailableCategories() {
        return new ArrayList<>(categories);
    }

    @Override
    public List<Category> getIncludedCategories() {
        return new ArrayList<>(includedCategories);
    }

    @Override
    public QuotaImpact getQuotaImpact() {
        return quotaImpact;
    }

    @Override
    public void reloadCategories() {

        // Both fields are assigned before the null check, so after a failure they can hold null
        // and the getters will throw.
        categories = BackupDatabaseManager.INSTANCE.getAvailableCategories();
        includedCategories = BackupDatabaseManager.INSTANCE.getIncludedCategories();

        if (categories == null || includedCategories == null) {
            throw new IllegalStateException(
                    "Could not retrieve available or included categories from database.");
        }
        // Each included category is refreshed in place after loading.
        includedCategories.forEach(category -> CategoryHelper.reloadCategory(category));
        LOGGER.trace("Loaded Categories: {}", includedCategories);
    }

    @Override
    public void reloadBackupSetDetails() {
        try {
            // Sizes from the database are applied to the included categories, then the quota is
            // rebuilt and dispatched.
            CategoryHelper.applyCategorySizes(includedCategories, BackupDatabaseManager.INSTANCE.getIncludedCategoryInfos());
            reloadQuotaImpact();
            LOGGER.trace("Reloaded backup set quota impact: {}", quotaImpact);
        } catch (SQLException ex) {
            throw new IllegalStateException(
                    "Could not retrieve backup set details from the database.", ex);
        }
    }

    @Override
    public void reloadQuotaImpact() {
        try {
            // A new object replaces the field before any query runs.
            quotaImpact = new QuotaImpact(false);
            quotaImpact.setPendingRemoveSize(BackupDatabaseManager.INSTANCE.getPendingQuota());
            quotaImpact.setPendingUploadSize(BackupDatabaseManager.INSTANCE.getPendingUserQuota());

            // Threshold is now minus the retention period in days, converted to milliseconds; a
            // 30-day retention puts it 30 days before the current time.
            long deletedFilesRetentionTreshold = System.currentTimeMillis()
                    - BackupSetController.INSTANCE.getRetentionPeriod().longValue()
                    * Durations.Units.Interval.ONE_DAY.toMillis();

            // Total pending is the sum of both counts; 5 pending plus 2 removed or deleted past
            // the threshold gives 7.
            quotaImpact.setPendingFiles(BackupDatabaseManager.INSTANCE.countPendingFiles()
                    + BackupDatabaseManager.INSTANCE.countRemovedOrDeletedFiles(deletedFilesRetentionTreshold));

            // The event carries the live in-progress flag and current scheduler times alongside
            // the new quota.
            BackupEvent backupEvent = new BackupEvent();
            backupEvent.setBackupOperationInProgress(backupInProgress.get());
            backupEvent.setNextBackupTimestamp(BackupScheduler.INSTACE.getNextBackupTime());
            backupEvent.setQuotaImpact(quotaImpact);
            backupEvent.setResumeBackupTimestamp(BackupScheduler.INSTACE.getPausedUntil());

            backupEventDispatcher.dispatch(backupEvent);

        } catch (SQLException ex) {
            throw new IllegalStateException(
                    "Could not reload quota impact from the database.", ex);
        }

    }

    @Override
    public ScanDomain getManualSelection() {
        // Reloads from file on every call, so the returned selection reflects the file, not an
        // earlier cached value.
        reloadManualSelection();
        return manualSelection;
    }

    public void reloadManualSelection() {
        // The settings are negated: excludeHidden true means hidden contents are not included.
        manualSelection = ScanDomains.loadFromFile(AppPaths.manualSelectionFile,
                !BackupSetController.INSTANCE.getExcludeHidden().boolValue(),
                !BackupSetController.INSTANCE.getExcludeOs().boolValue());
        LOGGER.trace("Loaded Manual Selection: {}", manualSelection);
    }

    @Override
    public List<LocalRoot> getChildren(LocalRoot localComputer) {
        LOGGER.trace("Detecting Local Drives");
        // rootPaths is rebuilt on each call and isPathValid relies on it, so before the first
        // call no path counts as included.
        rootPaths.clear();

        final List<LocalRoot> localDrives = new ArrayList<>();

        // A root whose file store cannot be read throws IOException; it is logged and left out of
        // both the result and rootPaths.
        for (final Path drivePath : FileSystems.getDefault().getRootDirectories()) {
            try {
                LOGGER.trace("Found Drive: {}; Type:{}", drivePath, Files.getFileStore(drivePath).type());
                localDrives.add(new LocalRoot(localComputer, drivePath));
                rootPaths.add(drivePath);
            } catch (IOException ex) {
                LOGGER.warn("Found Drive:{}; Could not access because: {}", drivePath, ex.getMessage());
            }
        }
        return localDrives;
    }

    @Override
    public List<LocalRoot> getChildrenInDomain(LocalRoot localRoot, ScanDomain context) {
        LOGGER.trace("Retrieving contents for path: {}", localRoot.getPath());
        final List<LocalRoot> immediateChildren = new ArrayList<>();
        // A walk of depth 1 also yields the start path; the name-count check drops it. For
        // /home/a, /home/a is skipped and /home/a/x is kept.
        try (Stream<Path> children = Files.walk(localRoot.getPath(), 1)) {
            children.forEach(
                    childPath -> {
                        if (childPath.getNameCount() != localRoot.getPath().getNameCount()
                                && isIncluded(childPath, context)
                                && childPath.toFile().canRead()) {
                            // Files carry their length and backed-up state; directories carry only
                            // their parent and path.
                            immediateChildren.add(childPath.toFile().isFile()
                                    ? new LocalRoot(localRoot, childPath,
                                            childPath.toFile().length(),
                                            BackupDatabaseManager.INSTANCE.isPathBackedUp(childPath))
                                    : new LocalRoot(localRoot, childPath));
                        }
                    }
            );
        } catch (IOException ex) {
            // Only opening the walk throws IOException here, so on that failure the list is still
            // empty.
            LOGGER.error(
                    "Failed to retrieve immediate children for path " + localRoot, ex);
        }
        return immediateChildren;
    }

    @Override
    public boolean isPathValid(String pathString, ScanDomain context) {
        // Checks the path and each ancestor below the root, then requires the root itself to be a
        // known drive root. A relative "a/b" checks "a/b", stops at "a", and fails because "a" is
        // not in rootPaths.
        Path path = Paths.get(pathString);
        while (path.getParent() != null) {
            if (!isIncluded(path, context)) {
                return false;
            }
            path = path.getParent();
        }
        return isDriveRoot(path);
    }

    @Override
    public BooleanProperty getBackupInProgressProperty() {
        return backupInProgress;
    }

    private boolean isIncluded(Path path, ScanDomain context) {
        // Hidden and OS content pass only when the context allows them; reserved, system and
        // unsupported paths never pass; the file-name exclusion applies only to regular files, not
        // directories.
        return (context.getIncludingHiddenContents() || !path.toFile().isHidden())
                && (context.getIncludingOSContents() || !FeatureFlags.isOsContent(path))
                && !PathChecks.isReservedPath(path)
                && !FeatureFlags.isSystemPath(path)
                && FeatureFlags.isSupported(path)
                && (!Files.isRegularFile(path) || !FeatureFlags.isExcludedFileName(path.getFileName().toString()));
    }

    private boolean isDriveRoot(Path path) {
        return rootPaths.contains(path);
    }

    @Override
    public File getCategoriesFilesFile(boolean pendingBackupSet) {
        try {
            // true exports the included categories' files, false exports those of all categories.
            // Any exception gives null.
            return BackupSetMetadataStore.saveCategoryFilesToTempFile(pendingBackupSet
                    ? BackupDatabaseManager.INSTANCE.getIncludedCategoriesFiles()
                    : BackupDatabaseManager.INSTANCE.getCategoriesFiles());
        } catch (Exception ex) {
            LOGGER.error("Failed to retrieve or save categories files. Pending Backupset: "
                    + pendingBackupSet, ex);
            return null;
        }
    }

    @Override
    public boolean saveCategoriesFilesChanges(List<CategoryBackupSetFile> categoriesFilesChanged, QuotaImpact quotaImpact) {

        PersistentTransaction transaction = new PersistentTransaction("Save Categories Files Changes");
        // One operation per changed file: selected removes its exclusion, unselected adds one. An
        // empty list gives a transaction with no operations.
        categoriesFilesChanged.forEach(categoryFileChanged -> {

            transaction.addOperation(
                    () -> {
                        if (categoryFileChanged.getSelected()) {
                            BackupDatabaseManager.INSTANCE.removeCategoryExclusion(categoryFileChanged);
                        } else {
                            BackupDatabaseManager.INSTANCE.addCategoryExclusion(categoryFileChanged);
                        }
                    }
            );

        });

        try {
            BackupDatabaseManager.INSTANCE.getDatabase().executeTransaction(transaction);
            return true;
        } catch (SQLException ex) {
            LOGGER.trace("Could not save categories files changes.", ex);
            return false;
        }
    }

    @Override
    public BackupEventSource getBackupEventSource() {
        return backupEventDispatcher;
    }

    public BooleanProperty backupInProgressProperty() {
        throw new IllegalStateException("Not allowed on the service side");
    }

    @Override
    public boolean deleteCategory(Category category) {
        try {
            // reloadCategories and reloadBackupSetDetails can throw IllegalStateException, which
            // is not caught here and leaves the method without a result.
            BackupDatabaseManager.INSTANCE.removeFileFromCategoryById(category);
            reloadCategories();
            reloadBackupSetDetails();
            return true;
        } catch (SQLException ex) {
            LOGGER.error("Could not save categories", ex);
            return false;
        }
    }

    public BooleanProperty resumeBackupProperty() {
        throw new IllegalStateException("This is not relevant in Service Context.");
    }
}
