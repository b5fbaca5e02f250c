/*
 * Keeps the backup bookkeeping in one SQLite database behind a single enum instance: the category
 * list, a scan_results staging table, and two parallel groups of file, category-link and version
 * tables, one prefixed user_backup_set_ and one prefixed backup_set_. A scan is recorded in three
 * steps: scan_results is cleared, one row is inserted per found file, and the rows are merged into
 * one of the two groups. The merge creates file rows, links categories and records new versions.
 * Callers then walk pending, unscanned, removed or deleted files page by page through consumers,
 * and report back through the mark and delete methods. A version row with size -1 stands for a
 * local deletion, and several queries, counts and sums depend on that marker.
 */
package unnamed;

import com.ralvotec.model.BackupSetFile;
import com.ralvotec.model.BackupSetFileVersion;
import com.ralvotec.model.Category;
import com.ralvotec.model.CategoryBackupSetFile;
import com.ralvotec.model.CategoryInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum BackupDatabaseManager {
    /**
     * As an enum constant, INSTANCE is built once, so its constructor's init call opens the
     * database on first use of the class.
     */
    INSTANCE;
    /**
     * Page size passed to every PagedQuery in the forEach methods, and the figure printed in their
     * trace messages.
     */
    private static final int pageSize = 50_000;
    private final Logger logger = LogManager.getLogger(BackupDatabaseManager.class);
    /**
     * Assigned by init in either branch; every query and update in this class goes through it.
     */
    private SqliteDatabase database;

    /**
     * Supplies the database name and files plus the named SQL statements; the remaining statements
     * are string literals in this class.
     */
    private final DatabaseDefinition queries = new BackupSqlStatements();
    /**
     * After initStandardCategories it holds the default category count plus one. Each custom
     * category found by loadCustomCategories takes the current value and advances it.
     */
    private int nextCategoryId = 0;
    /**
     * Keyed by definition file name, which always starts with "custom_" because both code paths
     * that fill it filter on that prefix.
     */
    private final HashMap<String, Category> customCategories = new HashMap<>();

    BackupDatabaseManager() {
        // Runs once for INSTANCE during the enum's initialization, so an exception from init
        // surfaces when the class is first used.
        init();
    }

    /**
     * Standard and custom categories are inserted only when the database file did not exist yet.
     * When the file already exists, customCategories is filled from the custom category rows and
     * nextCategoryId stays 0.
     */
    public void init() {
        // Checked before any SqliteDatabase is built, so the branch reflects whether the file
        // existed before this call.
        if (queries.getDatabaseFile().exists()) {
            // An existing file is opened with the two-argument constructor; the fresh-file branch
            // also passes the temp database file.
            database = new SqliteDatabase(queries.getDatabaseName(),
                                          queries.getDatabaseFile());
            // Rebuilds the cache from the stored rows whose definition file starts with "custom_".
            // Rows with a null css class were already dropped by getAvailableCategories.
            getAvailableCategories().stream()
                    .filter(category -> category.getDefinitionFile().startsWith("custom_"))
                    .forEach(category -> {
                        // Loads each category's definition before caching it, the same call
                        // loadCustomCategories makes for newly found files.
                        CategoryHelper.loadCategoryDefinition(category, false);
                        customCategories.put(category.getDefinitionFile(), category);
                    });
        } else {
            try {
                database = new SqliteDatabase(queries.getDatabaseName(),
                                              queries.getDatabaseFile(),
                                              queries.getTempDatabaseFile());

                // Standard categories go in first so that nextCategoryId is past their count when
                // loadCustomCategories starts numbering.
                initStandardCategories();
                loadCustomCategories();
            } catch (SQLException e) {
                // Only the fresh-file branch wraps SQLException; it surfaces as an unchecked
                // exception out of init and so out of the constructor.
                throw new RuntimeException("Failed to initialize " + queries.getDatabaseName(), e);
            }
        }
    }

    public void release() {
    }

    public SqliteDatabase getDatabase() {
        return database;
    }

    /**
     * Inserts each default category and throws on the first insert that returns false, in which
     * case the counter is left at 0.
     */
    private void initStandardCategories() {
        nextCategoryId = 0;

        for (Category category : BackupDatabaseConstants.CategoryDefinitions.defaultCategories) {
            if (!insertCategory(category)) {
                throw new IllegalStateException("Could not initialize standard category: " + category);
            }
        }

        // Example: with 8 default categories the counter becomes 9, so the first custom category
        // gets id 9 and the next one 10.
        nextCategoryId = BackupDatabaseConstants.CategoryDefinitions.defaultCategories.size() + 1;
    }

    private void loadCustomCategories() {
        // Cleared so that a repeated call does not keep entries for definition files that are no
        // longer in the folder.
        customCategories.clear();
        // The filter passes only entries whose file name starts with "custom_". Ids are handed out
        // in the directory stream's order, which Files.newDirectoryStream does not define.
        try (DirectoryStream<Path> categoriesStream = Files.newDirectoryStream(AppPaths.categoriesFolder.toPath(), entry -> entry.getFileName().toString().startsWith("custom_"))) {
            categoriesStream.forEach(customCategoryPath -> {
                // The id comes from the shared counter, and the bare file name becomes both the
                // definition file and the map key.
                Category definition = new Category(nextCategoryId++,
                                                   null,
                                                   "category-user-defined",
                                                   customCategoryPath.getFileName().toString());
                CategoryHelper.loadCategoryDefinition(definition, false);

                // An insert failure ends the whole load with an exception. Categories inserted
                // before the failing one stay in the table and in customCategories.
                if (!insertCategory(definition)) {
                    throw new IllegalStateException("Could not initialize custom category: " + definition);
                }

                customCategories.put(definition.getDefinitionFile(), definition);
            });
        } catch (IOException e) {
            // Listing errors, such as a missing categories folder, surface as
            // IllegalStateException.
            throw new IllegalStateException("Could not initialize custom categories", e);
        }
    }

    /**
     * Reports failure by logging and returning false instead of throwing. The category id is not
     * one of the bound parameters, so the stored row's id is not taken from the Category object.
     */
    public boolean insertCategory(final Category category) {
        logger.trace("Add: {}", category);
        try {
            database.executeUpdate(queries.getInsertCategoryQuery(), Arrays.asList(category.getName(),
                                                                       category.getCssClass(),
                                                                       category.getDefinitionFile()));
            return true;
        } catch (SQLException e) {
            logger.error("Could not insert category", e);
            return false;
        }
    }

    /**
     * Maps every row of the category query and keeps only categories with a non-null css class.
     * Returns null rather than throwing when the query fails, so callers must check for null.
     */
    public List<Category> getAvailableCategories() {
        try {
            List<Category> availableCategories = new ArrayList<>();
            Query query = new Query(database, queries.getSelectCategoriesQuery(), Arrays.asList()).execute();
            query.getRows().forEach(row -> {
                Category category = CategoryHelper.toCategory(row);
                if (category.getCssClass() != null) {
                    availableCategories.add(category);
                }
            });
            return availableCategories;
        } catch (SQLException e) {
            logger.error("Could not retreive available categories", e);
            return null;
        }
    }

    /**
     * Same mapping and css-class filter as getAvailableCategories, but over the backup set
     * category statement; returns null on an SQLException.
     */
    public List<Category> getIncludedCategories() {
        try {
            List<Category> includedCategories = new ArrayList<>();
            Query query = new Query(database, queries.getSelectBackupSetCategoriesQuery(), Arrays.asList()).execute();
            query.getRows().forEach(row -> {
                Category category = CategoryHelper.toCategory(row);
                if (category.getCssClass() != null) {
                    includedCategories.add(category);
                }
            });
            return includedCategories;
        } catch (SQLException e) {
            logger.error("Could not retreive available categories", e);
            return null;
        }
    }

    /**
     * Runs the reset statement for backup set categories; includeCategory and
     * includePendingCategory then mark single categories by id.
     */
    public void excludeAllCategories() throws SQLException {
        logger.trace("Exclude All Categories");
        database.executeStatement(queries.getResetBackupSetCategoriesQuery());
    }

    public void includeCategory(Category category) throws SQLException {
        logger.trace("Include: {}", category);

        // The id is bound as text, as every parameter in this class is.
        database.executeUpdate(queries.getMarkCategoryInBackupSetQuery(),
                   Arrays.asList(String.valueOf(category.getId())));
    }

    public void includePendingCategory(Category category) throws SQLException {
        logger.trace("Include Pending: {}", category);

        database.executeUpdate(queries.getMarkCategoryPendingQuery(),
                   Arrays.asList(String.valueOf(category.getId())));
    }

    /**
     * Every reset statement is queued as an operation of one PersistentTransaction and handed to
     * executeTransaction in a single call. Each lambda captures its own loop variable.
     */
    public void resetUserBackupSet() throws SQLException {
        logger.trace("Reset User Backup Set");

        PersistentTransaction transaction = new PersistentTransaction("Reset User Backup Set");
        for (String statement : queries.getResetUserBackupSetStatements()) {
            transaction.addOperation(() -> database.executeStatement(statement));
        }
        database.executeTransaction(transaction);
    }

    /**
     * Clears the staging table. Run it before a new round of insertScanResult calls so that rows
     * of an earlier scan are not merged again.
     */
    public void resetScanResults() throws SQLException {
        logger.trace("Reset Scan Results");

        database.executeUpdate("DELETE FROM scan_results", null);
    }

    /**
     * Writes one staging row from the path's string form, its size in bytes, its last-modified
     * time in epoch milliseconds and the category id. file_id is left unset here and is filled in
     * by a merge. Example: a 2048-byte file modified at 5000 ms stores "2048" and "5000".
     */
    public void insertScanResult(Path scanResultPath, BasicFileAttributes fileAttributes,
                                 Category category) throws SQLException {
        database.executeUpdate(queries.getInsertScanResultQuery(),
                   Arrays.asList(scanResultPath.toString(),
                                 String.valueOf(fileAttributes.size()),
                                 String.valueOf(fileAttributes.lastModifiedTime().toMillis()),
                                 String.valueOf(category.getId())));
    }

    /**
     * Merges the staging rows into the user set. The statement order matters because the later
     * steps join on file_id, which only the second statement writes into scan_results.
     */
    public void mergeScanResultsIntoUserBackupSet() throws SQLException {
        // Adds a file row with all three flags at 0 for each scanned path. An insert that would
        // break a table constraint is skipped, which leaves an existing row unchanged.
        database.executeStatement("insert or ignore into user_backup_set_files(file_path, is_backed_up, is_locally_deleted, is_removed_from_backup_set) " +
                   "select file_path, 0, 0, 0 " +
                   "from scan_results");
        // Copies each path's file_id from the user set into scan_results, so every later step, and
        // forEachUserBackupSetFileNotScanned, can match on ids.
        database.executeStatement("update scan_results " +
                   "set file_id = (select file_id " +
                   "               from user_backup_set_files " +
                   "               where user_backup_set_files.file_path = scan_results.file_path)");
        // A file the scan found again is no longer treated as locally deleted or removed. This
        // must run before the -1 marker cleanup below, which selects files with is_locally_deleted
        // = 0.
        database.executeStatement("update user_backup_set_files " +
                   "set is_locally_deleted = 0, " +
                   "    is_removed_from_backup_set = 0 " +
                   "where file_id in (select user_backup_set_files.file_id " +
                   "                  from user_backup_set_files " +
                   "                  join scan_results on user_backup_set_files.file_id = scan_results.file_id)");
        // Links each scanned file to the category it was scanned under; insert or ignore leaves
        // existing links as they are.
        database.executeStatement("insert or ignore into user_backup_set_files_categories(file_id, category_id) " +
                   "select file_id, category_id " +
                   "from scan_results");
        // Drops versions not yet backed up whose size or timestamp differ from the scan, so an
        // unsent older state is replaced instead of piling up. Example: a pending version (100,
        // 5000) and a scan row (120, 7000) cause the pending row to be deleted, and the insert
        // below adds (120, 7000). Backed-up versions are kept.
        database.executeStatement("delete from user_backup_set_files_versions " +
                   "where ROWID in (select user_backup_set_files_versions.ROWID " +
                   "                from user_backup_set_files_versions " +
                   "                join scan_results on user_backup_set_files_versions.file_id = scan_results.file_id " +
                   "                where user_backup_set_files_versions.is_backed_up = 0 " +
                   "                and (user_backup_set_files_versions.file_size != scan_results.file_size or user_backup_set_files_versions.file_last_modified != scan_results.file_last_modified))");
        // Removes -1 deletion markers for files whose is_locally_deleted is 0. After the flag
        // reset above, this covers every file the scan found.
        database.executeStatement("delete from user_backup_set_files_versions " +
                   "where ROWID in (select user_backup_set_files_versions.ROWID " +
                   "                from user_backup_set_files_versions " +
                   "                join user_backup_set_files on user_backup_set_files_versions.file_id = user_backup_set_files.file_id " +
                   "                and user_backup_set_files_versions.file_size = -1" +
                   "                and user_backup_set_files.is_locally_deleted = 0)");
        // Records the scanned size and timestamp as a version that is not backed up; a row that
        // would break a constraint is skipped.
        database.executeStatement("insert or ignore into user_backup_set_files_versions (file_id, file_size, file_last_modified, is_backed_up) " +
                   "select file_id, file_size, file_last_modified, 0 " +
                   "from scan_results");
        // A file counts as backed up only when its lowest version flag is 1, that is, when every
        // version is backed up. Example: versions flagged 1, 1 and 0 give min 0, so the file
        // becomes pending again.
        database.executeStatement("update user_backup_set_files " +
                   "set is_backed_up = (select min(is_backed_up) " +
                   "                    from user_backup_set_files_versions " +
                   "                    where user_backup_set_files_versions.file_id = user_backup_set_files.file_id)");
    }

    /**
     * Runs the same eight steps in the same order as mergeScanResultsIntoUserBackupSet, on
     * backup_set_files and its category and version tables. Afterwards scan_results.file_id holds
     * ids from backup_set_files.
     */
    public void mergeScanResultsIntoBackupSet() throws SQLException {
        database.executeStatement("insert or ignore into backup_set_files(file_path, is_backed_up, is_locally_deleted, is_removed_from_backup_set) " +
                   "select file_path, 0, 0, 0 " +
                   "from scan_results");
        database.executeStatement("update scan_results " +
                   "set file_id = (select file_id " +
                   "               from backup_set_files " +
                   "               where backup_set_files.file_path = scan_results.file_path)");
        database.executeStatement("update backup_set_files " +
                   "set is_locally_deleted = 0, " +
                   "    is_removed_from_backup_set = 0 " +
                   "where file_id in (select backup_set_files.file_id " +
                   "                  from backup_set_files " +
                   "                  join scan_results on backup_set_files.file_id = scan_results.file_id)");
        database.executeStatement("insert or ignore into backup_set_files_categories(file_id, category_id) " +
                   "select file_id, category_id " +
                   "from scan_results");
        database.executeStatement("delete from backup_set_files_versions " +
                   "where ROWID in (select backup_set_files_versions.ROWID " +
                   "                from backup_set_files_versions " +
                   "                join scan_results on backup_set_files_versions.file_id = scan_results.file_id " +
                   "                where backup_set_files_versions.is_backed_up = 0 " +
                   "                and (backup_set_files_versions.file_size != scan_results.file_size or backup_set_files_versions.file_last_modified != scan_results.file_last_modified))");
        database.executeStatement("delete from backup_set_files_versions " +
                   "where ROWID in (select backup_set_files_versions.ROWID " +
                   "                from backup_set_files_versions " +
                   "                join backup_set_files on backup_set_files_versions.file_id = backup_set_files.file_id " +
                   "                and backup_set_files_versions.file_size = -1" +
                   "                and backup_set_files.is_locally_deleted = 0)");
        database.executeStatement("insert or ignore into backup_set_files_versions (file_id, file_size, file_last_modified, is_backed_up) " +
                   "select file_id, file_size, file_last_modified, 0 " +
                   "from scan_results");
        database.executeStatement("update backup_set_files " +
                   "set is_backed_up = (select min(is_backed_up) " +
                   "                    from backup_set_files_versions " +
                   "                    where backup_set_files_versions.file_id = backup_set_files.file_id)");
    }

    /**
     * Lists user-set files whose id is absent from scan_results.file_id, that is, files the latest
     * scan did not find. The result is meaningful only after mergeScanResultsIntoUserBackupSet has
     * written those ids, since the other merge writes ids from a different table.
     */
    public void forEachUserBackupSetFileNotScanned(Consumer<BackupSetFile> consumer) throws SQLException {
        String query = "select file_id, file_path, is_backed_up, is_locally_deleted, is_removed_from_backup_set " +
                       "from user_backup_set_files " +
                       "where file_id not in (select file_id " +
                       "                      from scan_results)";

        PagedQuery pagedQuery = new PagedQuery(database, query, null, pageSize);
        // Each pass replaces pagedQuery with the result of fetchNextPage and gives that page's
        // rows to the consumer before the next fetch, so the consumer sees the rows one page at a
        // time.
        while (pagedQuery.hasMorePages()) {
            logger.trace("Retrieving up to {} backup set files not found by scan.", pageSize);
            pagedQuery = pagedQuery.fetchNextPage();
            logger.trace("Retrieved {} backup set files not found by scan, evaluating them.",
                         pagedQuery.getRows().size());
            pagedQuery.getRows().stream().map(CategoryHelper::toBackupSetFile).forEach(consumer);
            logger.trace("Evaluated {} backup set files not found by scan.",
                         pagedQuery.getRows().size());
        }
    }

    /**
     * Streams every backup set file that is not marked removed, whatever its backed-up or deleted
     * state.
     */
    public void forEachBackupSetFile(Consumer<BackupSetFile> consumer) throws SQLException {
        String query = "select file_id, file_path, is_backed_up, is_locally_deleted, is_removed_from_backup_set " +
                       "from backup_set_files " +
                       "where is_removed_from_backup_set == 0";

        PagedQuery pagedQuery = new PagedQuery(database, query, null, pageSize);
        while (pagedQuery.hasMorePages()) {
            logger.trace("Retrieving up to {} backup set files", pageSize);
            pagedQuery = pagedQuery.fetchNextPage();
            logger.trace("Retrieved {} backup set files, evaluating them.",
                         pagedQuery.getRows().size());
            pagedQuery.getRows().stream().map(CategoryHelper::toBackupSetFile).forEach(consumer);
            logger.trace("Evaluated {} backup set files.",
                         pagedQuery.getRows().size());
        }
    }

    /**
     * A pending file has all three flags at 0: not backed up, not locally deleted and not removed.
     */
    public void forEachPendingUserBackupSetFile(Consumer<BackupSetFile> consumer) throws SQLException {
        String query = "select file_id, file_path, is_backed_up, is_locally_deleted, is_removed_from_backup_set " +
                       "from user_backup_set_files " +
                       "where is_backed_up = 0 " +
                       "and is_locally_deleted = 0 " +
                       "and is_removed_from_backup_set = 0";

        PagedQuery pagedQuery = new PagedQuery(database, query, null, pageSize);
        while (pagedQuery.hasMorePages()) {
            logger.trace("Retrieving up to {} pending files.", pageSize);
            pagedQuery = pagedQuery.fetchNextPage();
            logger.trace("Retrieved {} pending files, evaluating them.", pagedQuery.getRows().size());
            pagedQuery.getRows().stream().map(CategoryHelper::toBackupSetFile).forEach(consumer);
            logger.trace("Evaluated {} pending files.", pagedQuery.getRows().size());
        }
    }

    /**
     * Reads the pending_quota column of the first row. The text is parsed as a double and
     * truncated to long, so both "1234.0" and "1234.7" give 1234.
     */
    public long getPendingUserQuota() throws SQLException {
        Query query = new Query(database, queries.getPendingQuotaQuery(), null).execute();

        return (long) Double.parseDouble(query.getRows().iterator().next().get("pending_quota"));
    }

    /**
     * Uses the same first-row parsing as getPendingUserQuota, with the removed-quota statement
     * supplying the pending_quota column.
     */
    public long getPendingQuota() throws SQLException {
        Query query = new Query(database, queries.getRemovedQuotaQuery(), null).execute();

        return (long) Double.parseDouble(query.getRows().iterator().next().get("pending_quota"));
    }

    /**
     * Works like forEachPendingUserBackupSetFile but on backup_set_files. It also selects the last
     * backup timestamp, hash and size, which toBackupSetFileWithBackupInfo maps.
     */
    public void forEachPendingBackupSetFile(Consumer<BackupSetFile> consumer) throws SQLException {
        String query = "select file_id, file_path, is_backed_up, is_locally_deleted, is_removed_from_backup_set, last_backup_timestamp, last_backup_hash, last_backup_size " +
                       "from backup_set_files " +
                       "where is_backed_up = 0 " +
                       "and is_locally_deleted = 0 " +
                       "and is_removed_from_backup_set = 0";

        PagedQuery pagedQuery = new PagedQuery(database, query, null, pageSize);
        while (pagedQuery.hasMorePages()) {
            logger.trace("Retrieving up to {} pending files.", pageSize);
            pagedQuery = pagedQuery.fetchNextPage();
            logger.trace("Retrieved {} pending files, evaluating them.", pagedQuery.getRows().size());
            pagedQuery.getRows().stream().map(CategoryHelper::toBackupSetFileWithBackupInfo).forEach(consumer);
            logger.trace("Evaluated {} pending files.", pagedQuery.getRows().size());
        }
    }

    /**
     * A file qualifies when it has more backed-up versions than allowedVersions; versions not yet
     * backed up don't count. Example: with allowedVersions 3, a file with four backed-up versions
     * is returned and one with three is not. The CAST is needed because the limit is bound as
     * text.
     */
    public void forEachFileWithExpiredVersions(Consumer<BackupSetFile> consumer, int allowedVersions) throws SQLException {
        String query = "select file_id, file_path, is_backed_up, is_locally_deleted," +
                       "is_removed_from_backup_set " +
                       "from backup_set_files " +
                       "where file_id in (select file_id " +
                       "from backup_set_files_versions " +
                       "where backup_set_files_versions.is_backed_up = 1 " +
                       "group by file_id " +
                       "having  count(*)>CAST (? as INTEGER))";

        PagedQuery pagedQuery = new PagedQuery(database,
                                               query,
                                               Arrays.asList(String.valueOf(allowedVersions)),
                                               pageSize);
        while (pagedQuery.hasMorePages()) {
            logger.trace("Retrieving up to {} files with expired versions.", pageSize);
            pagedQuery = pagedQuery.fetchNextPage();
            logger.trace("Retrieved {} files with expired versions, evaluating them.", pagedQuery.getRows().size());
            pagedQuery.getRows().stream().map(CategoryHelper::toBackupSetFile).forEach(consumer);
            logger.trace("Evaluated {} files with expired versions.", pagedQuery.getRows().size());
        }
    }

    /**
     * Sets only the removed flag in the user set; the file's versions and category links are not
     * touched.
     */
    public void markUserFileRemoved(BackupSetFile backupSetFile) throws SQLException {
        database.executeUpdate("update user_backup_set_files set is_removed_from_backup_set = 1 where file_id = ?",
                   Arrays.asList(String.valueOf(backupSetFile.getId())));
    }

    /**
     * Sets only the removed flag. The row stays, and forEachRemovedBackupSetFile and
     * countRemovedOrDeletedFiles later find it by that flag.
     */
    public void markFileRemoved(BackupSetFile backupSetFile) throws SQLException {
        database.executeUpdate("update backup_set_files set is_removed_from_backup_set = 1 where file_id = ?",
                   Arrays.asList(String.valueOf(backupSetFile.getId())));
    }

    /**
     * Flags the file, then adds a deletion marker stamped with the current time in milliseconds.
     * The insert's where clause compares against the file's smallest stored size, which is -1 once
     * a marker exists.
     */
    public void markUserFileLocallyDeleted(BackupSetFile backupSetFile) throws SQLException {
        database.executeUpdate("update user_backup_set_files set is_locally_deleted = 1 where file_id = ?",
                   Arrays.asList(String.valueOf(backupSetFile.getId())));
        // A version with file size -1 marks the deletion, added only once per file
        database.executeStatement("insert into user_backup_set_files_versions (file_id, file_last_modified, file_size, is_backed_up) " +
                   "select " + backupSetFile.getId() + ", " + System.currentTimeMillis() + ", -1, 0 where" +
                   " -1 != (select min(file_size) from user_backup_set_files_versions where file_id = " + backupSetFile.getId() + ")");
    }

    /**
     * Does the same as markUserFileLocallyDeleted on the backup set. The marker's
     * file_last_modified holds the deletion time, which forEachDeletedBackupSetFileBefore and the
     * count and sum methods compare against deletedBefore.
     */
    public void markFileLocallyDeleted(BackupSetFile backupSetFile) throws SQLException {
        database.executeUpdate("update backup_set_files set is_locally_deleted = 1 where file_id = ?",
                   Arrays.asList(String.valueOf(backupSetFile.getId())));
        // A version with file size -1 marks the deletion, added only once per file
        database.executeStatement("insert into backup_set_files_versions (file_id, file_last_modified, file_size, is_backed_up) " +
                   "select " + backupSetFile.getId() + ", " + System.currentTimeMillis() + ", -1, 0 where" +
                   " -1 != (select min(file_size) from backup_set_files_versions where file_id = " + backupSetFile.getId() + ")");
    }

    /**
     * Expects exactly one version that is not yet backed up. None, more than one, or an
     * SQLException all end in IllegalStateException with the file id.
     */
    public BackupSetFileVersion getPendingUserVersion(BackupSetFile backupSetFile) {
        try {
            Query query = new Query(database,
                                    "select file_size, file_last_modified " +
                                    "from user_backup_set_files_versions " +
                                    "where file_id = ? " +
                                    "and is_backed_up = 0",
                                    Arrays.asList(String.valueOf(backupSetFile.getId()))).execute();

            if (query.getRows().isEmpty()) {
                throw new IllegalStateException("No pending version for file " + backupSetFile.getId());
            }

            if (query.getRows().size() > 1) {
                throw new IllegalStateException("Too many pending versions for file " + backupSetFile.getId());
            }

            return CategoryHelper.toBackupSetFileVersion(query.getRows().iterator().next());
        } catch (SQLException e) {
            throw new IllegalStateException("Could not retrieve pending versiond data for file " +
                                            backupSetFile.getId(), e);
        }
    }

    /**
     * Applies the same one-pending-version checks and exceptions as getPendingUserVersion, against
     * backup_set_files_versions.
     */
    public BackupSetFileVersion getPendingVersion(BackupSetFile backupSetFile) {
        try {
            Query query = new Query(database,
                                    "select file_size, file_last_modified " +
                                    "from backup_set_files_versions " +
                                    "where file_id = ? " +
                                    "and is_backed_up = 0",
                                    Arrays.asList(String.valueOf(backupSetFile.getId()))).execute();

            if (query.getRows().isEmpty()) {
                throw new IllegalStateException("No pending version for file " + backupSetFile.getId());
            }

            if (query.getRows().size() > 1) {
                throw new IllegalStateException("Too many pending versions for file " + backupSetFile.getId());
            }

            return CategoryHelper.toBackupSetFileVersion(query.getRows().iterator().next());
        } catch (SQLException e) {
            throw new IllegalStateException("Could not retrieve pending versiond data for file " +
                                            backupSetFile.getId(), e);
        }
    }

    /**
     * Maps each row of the contents-by-category statement and drops rows whose CategoryInfo
     * reports itself invalid.
     */
    public List<CategoryInfo> getIncludedCategoryInfos() throws SQLException {
        Query query = new Query(database, queries.getContentsByCategoryQuery(), null).execute();

        return query.getRows().stream()
                         .map(CategoryHelper::toCategoryInfo)
                         .filter(CategoryInfo::isValid)
                         .collect(Collectors.toList());
    }

    /**
     * Maps the metadata statement's rows with the manual-selection mapper and applies the same
     * validity filter.
     */
    public List<CategoryInfo> getAvailableCategoryInfos() throws SQLException {
        Query query = new Query(database, queries.getBackupSetMetadataQuery(), null).execute();

        return query.getRows().stream()
                         .map(CategoryHelper::toCategoryInfoWithManualSelection)
                         .filter(CategoryInfo::isValid)
                         .collect(Collectors.toList());
    }

    /**
     * Applies the same mapping and validity filter to the change-by-category statement.
     */
    public List<CategoryInfo> getPendingCategoryInfos() throws SQLException {
        Query query = new Query(database, queries.getChangeByCategoryQuery(), null).execute();

        return query.getRows().stream()
                         .map(CategoryHelper::toCategoryInfo)
                         .filter(CategoryInfo::isValid)
                         .collect(Collectors.toList());
    }

    /**
     * Runs the commit statements one after another as separate executeStatement calls, not inside
     * a PersistentTransaction as resetUserBackupSet does. An SQLException stops the loop at that
     * statement.
     */
    public void savePendingBackupSet() throws SQLException {
        logger.trace("Save Pending Backup Set");
        for (String statement : queries.getCommitUserBackupSetStatements()) {
            database.executeStatement(statement);
        }
    }

    /**
     * Lists backed-up versions newest first by last-modified time. The query has no size filter,
     * so a backed-up -1 marker is listed too. Returns null on an SQLException.
     */
    public List<BackupSetFileVersion> getBackedUpVersions(BackupSetFile backupSetFile) {
        try {
            Query query = new Query(database,
                                    "select file_size, file_last_modified " +
                                    "from backup_set_files_versions " +
                                    "where file_id = ? " +
                                    "and is_backed_up = 1 " +
                                    "order by file_last_modified desc",
                                    Arrays.asList(String.valueOf(backupSetFile.getId()))).execute();

            return query.getRows().stream()
                             .map(CategoryHelper::toBackupSetFileVersion)
                             .collect(Collectors.toList());
        } catch (SQLException e) {
            logger.error("Could not retrieve backed up versions for " + backupSetFile, e);
            return null;
        }
    }

    /**
     * Returns one CategoryBackupSetFile per row of the per-pending-category statement, with no
     * filtering.
     */
    public List<CategoryBackupSetFile> getIncludedCategoriesFiles() throws SQLException {
        Query query = new Query(database, queries.getFilesPerPendingCategoryQuery(), null).execute();

        return query.getRows().stream()
                         .map(CategoryHelper::toCategoryBackupSetFile)
                         .collect(Collectors.toList());
    }

    /**
     * Applies the same mapping to the per-category statement.
     */
    public List<CategoryBackupSetFile> getCategoriesFiles() throws SQLException {
        Query query = new Query(database, queries.getFilesPerCategoryQuery(), null).execute();

        return query.getRows().stream()
                         .map(CategoryHelper::toCategoryBackupSetFile)
                         .collect(Collectors.toList());
    }

    /**
     * Deletes only the exclusion row; links removed by addCategoryExclusion are not restored here,
     * though a later merge adds links again from scan_results.
     */
    public void removeCategoryExclusion(CategoryBackupSetFile categoryFileChanged) throws SQLException {
        database.executeUpdate("DELETE FROM excluded_files_by_category WHERE category_id = ? and file_path = ?",
                   Arrays.asList(String.valueOf(categoryFileChanged.getCategoryId()),
                                 categoryFileChanged.getPath()));
    }

    /**
     * Stores the exclusion by category id and path, then drops that file's link to the category in
     * both sets, so the file leaves the category at once. If the first insert throws, the links
     * are left untouched.
     */
    public void addCategoryExclusion(CategoryBackupSetFile categoryFileChanged) throws SQLException {
        database.executeUpdate("INSERT INTO excluded_files_by_category (category_id, file_path) VALUES (?, ?)",
                   Arrays.asList(String.valueOf(categoryFileChanged.getCategoryId()),
                                 categoryFileChanged.getPath()));
        database.executeUpdate("DELETE FROM backup_set_files_categories WHERE category_id = ? and file_id=?",
                   Arrays.asList(String.valueOf(categoryFileChanged.getCategoryId()),
                                 String.valueOf(categoryFileChanged.getFileId())));
        database.executeUpdate("DELETE FROM user_backup_set_files_categories WHERE category_id = ? and file_id=?",
                   Arrays.asList(String.valueOf(categoryFileChanged.getCategoryId()),
                                 String.valueOf(categoryFileChanged.getFileId())));
    }

    /**
     * Returns the excluded paths stored under the category's id.
     */
    public List<String> getExcludedFilePaths(Category definition) throws SQLException {
        Query query = new Query(database,
                                "SELECT file_path FROM excluded_files_by_category WHERE category_id = ?",
                                Arrays.asList(String.valueOf(definition.getId()))).execute();

        return query.getRows().stream().map(row -> row.get("file_path")).collect(Collectors.toList());
    }

    /**
     * Streams the files whose removed flag markFileRemoved has set.
     */
    public void forEachRemovedBackupSetFile(Consumer<BackupSetFile> consumer) throws SQLException {
        String query = "select file_id, file_path, is_backed_up, is_locally_deleted, is_removed_from_backup_set " +
                       "from backup_set_files " +
                       "where is_removed_from_backup_set = 1";

        PagedQuery pagedQuery = new PagedQuery(database, query, null, pageSize);
        while (pagedQuery.hasMorePages()) {
            logger.trace("Retrieving up to {} removed files.", pageSize);
            pagedQuery = pagedQuery.fetchNextPage();
            logger.trace("Retrieved {} removed files, evaluating them.", pagedQuery.getRows().size());
            pagedQuery.getRows().stream().map(CategoryHelper::toBackupSetFile).forEach(consumer);
            logger.trace("Evaluated {} removed files.", pagedQuery.getRows().size());
        }
    }

    /**
     * Joins each locally deleted file to its -1 marker and keeps those whose marker time is before
     * deletedBefore, in epoch milliseconds. Example: a marker at 5000 is returned for
     * deletedBefore 6000 but not for 5000, since the test is strict.
     */
    public void forEachDeletedBackupSetFileBefore(Consumer<BackupSetFile> consumer, long deletedBefore) throws SQLException {
        String query = "select backup_set_files.file_id, file_path, backup_set_files.is_backed_up, is_locally_deleted, is_removed_from_backup_set " +
                       "from backup_set_files " +
                       "join backup_set_files_versions on backup_set_files.file_id = backup_set_files_versions.file_id " +
                       "where is_locally_deleted = 1 " +
                       "and backup_set_files_versions.file_size = -1 " +
                       "and backup_set_files_versions.file_last_modified < ?";

        PagedQuery pagedQuery = new PagedQuery(database,
                                               query,
                                               Arrays.asList(String.valueOf(deletedBefore)),
                                               pageSize);
        while (pagedQuery.hasMorePages()) {
            logger.trace("Retrieving up to {} deleted files.", pageSize);
            pagedQuery = pagedQuery.fetchNextPage();
            logger.trace("Retrieved {} deleted files, evaluating them.", pagedQuery.getRows().size());
            pagedQuery.getRows().stream().map(CategoryHelper::toBackupSetFile).forEach(consumer);
            logger.trace("Evaluated {} deleted files.", pagedQuery.getRows().size());
        }
    }

    /**
     * Removes the file row, its category links and all its versions as three separate updates. An
     * SQLException at any of them skips the rest and returns false.
     */
    public boolean deleteBackupSetFile(BackupSetFile file) {
        try {
            database.executeUpdate("delete from backup_set_files where file_id = ?",
                       Arrays.asList(String.valueOf(file.getId())));

            database.executeUpdate("delete from backup_set_files_categories where file_id = ?",
                       Arrays.asList(String.valueOf(file.getId())));

            database.executeUpdate("delete from backup_set_files_versions where file_id = ?",
                       Arrays.asList(String.valueOf(file.getId())));

            return true;
        } catch (SQLException e) {
            logger.error("Could not remove " + file, e);
            return false;
        }
    }

    /**
     * A version is identified by file id, size and last-modified time together, and every matching
     * row is removed.
     */
    public boolean deleteBackupSetFileVersion(BackupSetFile file, BackupSetFileVersion version) {
        try {
            database.executeUpdate("delete from backup_set_files_versions where file_id = ? and file_size = ? and file_last_modified = ?",
                       Arrays.asList(String.valueOf(file.getId()),
                                     String.valueOf(version.getFileSize()),
                                     String.valueOf(version.getFileLastModified())));

            return true;
        } catch (SQLException e) {
            logger.error("Could not remove " + file + " " + version, e);
            return false;
        }
    }

    /**
     * Both updates are queued in one PersistentTransaction. Every version of the file is flagged,
     * not only the one passed in; the version supplies only last_backup_size, and
     * last_backup_timestamp is the current time in milliseconds.
     */
    public boolean markFileBackedUp(BackupSetFile file, BackupSetFileVersion version) {
        PersistentTransaction dbTransaction = new PersistentTransaction(
                "Mark file as backed up: " + file);
        dbTransaction.addOperation(() -> database.executeUpdate(
                "update backup_set_files set is_backed_up = 1, last_backup_timestamp = ?, last_backup_size = ? where file_id = ?",
                Arrays.asList(String.valueOf(System.currentTimeMillis()),
                              String.valueOf(version.getFileSize()),
                              String.valueOf(file.getId()))));
        dbTransaction.addOperation(() -> database.executeUpdate("update backup_set_files_versions set is_backed_up = 1 where file_id = ?",
                                         Arrays.asList(String.valueOf(file.getId()))));
        try {
            database.executeTransaction(dbTransaction);
            return true;
        } catch (SQLException e) {
            logger.error("Could not mark item as backed up " + file, e);
            return false;
        }
    }

    /**
     * Adds the count of removed files to the count of deleted files whose -1 marker is older than
     * deletedBefore. The second query uses the same join and test as
     * forEachDeletedBackupSetFileBefore.
     */
    public long countRemovedOrDeletedFiles(long deletedBefore) throws SQLException {
        Query queryWrapper = new Query(database,
                                       "select count(file_id) as removed_files_count " +
                                       "from backup_set_files where is_removed_from_backup_set = 1",
                                       null).execute();
        long removedFiles = Long.parseLong(queryWrapper.getRows().iterator().next().get("removed_files_count"));

        queryWrapper = new Query(database,
                                 "select count(backup_set_files.file_id) as deleted_files_count " +
                                 "from backup_set_files " +
                                 "join backup_set_files_versions on backup_set_files.file_id = backup_set_files_versions.file_id " +
                                 "where is_locally_deleted = 1 " +
                                 "and backup_set_files_versions.file_size = -1 " +
                                 "and backup_set_files_versions.file_last_modified < ?",
                                 Arrays.asList(String.valueOf(deletedBefore))).execute();
        long deletedFiles = Long.parseLong(queryWrapper.getRows().iterator().next().get("deleted_files_count"));

        return removedFiles + deletedFiles;
    }

    /**
     * Counts with the same three-flag test that forEachPendingBackupSetFile uses.
     */
    public long countPendingFiles() throws SQLException {
        Query queryWrapper = new Query(database,
                                       "select count(file_id) as pending_files_count " +
                                       "from backup_set_files " +
                                       "where is_backed_up = 0 " +
                                       "and is_locally_deleted = 0 " +
                                       "and is_removed_from_backup_set = 0",
                                       null).execute();
        return Long.parseLong(
                queryWrapper.getRows().iterator().next().get("pending_files_count"));
    }

    /**
     * Adds the sizes of backed-up versions of removed files to those of deleted files picked by
     * the marker subquery. Versions not yet backed up are not summed.
     */
    public long sumRemovedOrDeletedFileSizes(long deletedBefore) throws SQLException {
        Query queryWrapper = new Query(database,
                                       "select sum(file_size) as removed_files_size from backup_set_files " +
                                       "join backup_set_files_versions on backup_set_files.file_id = backup_set_files_versions.file_id " +
                                       "where is_removed_from_backup_set = 1 " +
                                       "and backup_set_files_versions.is_backed_up = 1",
                                       null).execute();

        // Stays 0 when the parse below throws.
        long removedFilesSize = 0;
        try {
            removedFilesSize = Long.parseLong(
                    queryWrapper.getRows().iterator().next().get("removed_files_size"));
        } catch (NumberFormatException e) {
            // Result could be null if no removed files are backed up
        }

        queryWrapper = new Query(database,
                                 "select sum(file_size) as deleted_files_size from backup_set_files " +
                                 "join backup_set_files_versions on backup_set_files.file_id = backup_set_files_versions.file_id " +
                                 "where is_locally_deleted = 1 " +
                                 "and backup_set_files_versions.is_backed_up = 1 " +
                                 "and backup_set_files.file_id in (" +
                                 "   select file_id " +
                                 "   from backup_set_files_versions " +
                                 "   where is_locally_deleted = 1 " +
                                 "   and file_size = -1 " +
                                 "   and file_last_modified < ?)",
                                 Arrays.asList(String.valueOf(deletedBefore))).execute();

        long deletedFilesSize = 0;
        try {
            deletedFilesSize = Long.parseLong(
                    queryWrapper.getRows().iterator().next().get("deleted_files_size"));
        } catch (NumberFormatException e) {
            // Result could be null if no deleted files are backed up
        }

        return removedFilesSize + deletedFilesSize;
    }

    /**
     * Sums the sizes of versions not yet backed up, for files that pass the pending test. Example:
     * a pending file with one 300-byte pending version and older backed-up versions adds 300.
     */
    public long sumPendingFileSizes() throws SQLException {
        Query queryWrapper = new Query(database,
                                       "select sum(file_size) as pending_files_size " +
                                       "from backup_set_files_versions " +
                                       "where is_backed_up = 0 " +
                                       "and file_id in (select file_id " +
                                       "                from backup_set_files " +
                                       "                where is_backed_up = 0 " +
                                       "                and is_locally_deleted = 0 " +
                                       "                and is_removed_from_backup_set = 0)",
                                       null).execute();

        long pendingFilesSize = 0;
        try {
            pendingFilesSize = Long.parseLong(
                    queryWrapper.getRows().iterator().next().get("pending_files_size"));
        } catch (NumberFormatException e) {
            // Result could be null if no files are pending
        }

        return pendingFilesSize;
    }

    /**
     * Returns true when the exact path string has at least one backed-up version. It returns false
     * when nothing matches, and also on an SQLException, which is logged as a warning.
     */
    public boolean isPathBackedUp(Path candidate) {
        try {
            Query queryWrapper = new Query(database,
                                           "select count(*) as backed_up_versions " +
                                           "from backup_set_files f " +
                                           "join backup_set_files_versions v on f.file_id = v.file_id " +
                                           "where v.is_backed_up = 1 " +
                                           "and file_path = ?;",
                                           Arrays.asList(candidate.toString())).execute();

            long backedUpVersions = 0;

            try {
                backedUpVersions = Long.parseLong(
                        queryWrapper.getRows().iterator().next().get("backed_up_versions"));
            } catch (NumberFormatException e) {
            }

            return backedUpVersions > 0;
        } catch (SQLException e) {
            logger.warn("Failed to determine whether a path is backed up. Path: " + candidate.toString(), e);
            return false;
        }
    }

    /**
     * Returns one entry per backed-up version, excluding -1 markers, so a file with two backed-up
     * versions in the category appears twice. Returns null on an SQLException.
     */
    public List<BackupSetFile> getCategoryFiles(long categoryId) {
        try {
            Query query = new Query(database,
                                    "select f.file_path, v.file_size, v.file_last_modified " +
                                    "from backup_set_files_categories c " +
                                    "join backup_set_files f on c.file_id = f.file_id " +
                                    "join backup_set_files_versions v on f.file_id = v.file_id " +
                                    "where v.is_backed_up = 1 " +
                                    "and v.file_size != -1 " +
                                    "and category_id = ?",
                                    Arrays.asList(String.valueOf(categoryId))).execute();

            return query.getRows().stream().map(CategoryHelper::toNormalizedBackupSetFile).collect(Collectors.toList());
        } catch (SQLException e) {
            logger.warn("Failed to load category metadata. Category id: " + categoryId, e);
            return null;
        }
    }

    /**
     * Prepends "custom_" to the argument, so callers pass the name without the prefix: "photos"
     * looks up "custom_photos".
     */
    public Category getCustomCategory(String definitionFile) {
        return customCategories.get("custom_" + definitionFile);
    }

    /**
     * Deletes the category row and then every link to it in backup_set_files_categories. The user
     * set's links and the customCategories cache are left unchanged.
     */
    public void removeFileFromCategoryById(Category category) throws SQLException {
        database.executeUpdate("delete from categories where category_id = ?",
                   Arrays.asList(String.valueOf(category.getId())));
        database.executeUpdate("delete from backup_set_files_categories where category_id = ?",
                   Arrays.asList(String.valueOf(category.getId())));
    }

    /**
     * Maps every row of the file-categories statement for the file id, without the css-class
     * filter the other category readers apply. Returns null on an SQLException.
     */
    public List<Category> getLastKnownMatchingCategories(BackupSetFile file) {
        try {
            List<Category> lastKnownMatchingCategories = new ArrayList<>();
            Query query = new Query(database, queries.getFileCategoriesQuery(), Arrays.asList(String.valueOf(file.getId()))).execute();
            query.getRows().forEach(row -> lastKnownMatchingCategories.add(CategoryHelper.toCategory(row)));

            return lastKnownMatchingCategories;
        } catch (SQLException e) {
            logger.error("Could not retreive last known matching categories", e);
            return null;
        }
    }

    /**
     * Removes one file-category link in the backup set. A failure is logged and swallowed, so the
     * caller gets no signal.
     */
    public void removeFileFromCategory(Category category, BackupSetFile file) {
        logger.trace("Remove: {} from {}", file.getId(), category.getId());
        try {
            database.executeUpdate("delete from backup_set_files_categories where category_id = ? and file_id = ?",
                       Arrays.asList(String.valueOf(category.getId()),
                                     String.valueOf(file.getId())));
        } catch (SQLException e) {
            logger.error("Could not remove association of file " + file.getId() + " with category " + category.getId(), e);
        }
    }

    /**
     * Strips at most one trailing separator before counting, so "/data/photos/" and "/data/photos"
     * give the same query. Returns true when test_result is 0, and also after logging an
     * SQLException, so an unreadable count is treated as empty.
     */
    public boolean isFolderEmpty(BackupFolder potentiallyRemoved) {
        try {
            String folderPath = potentiallyRemoved.getPath().endsWith(File.separator) ? potentiallyRemoved.getPath()
                    .substring(0, potentiallyRemoved.getPath().length() - 1) : potentiallyRemoved.getPath();
            Query query = new Query(database, queries.getCountFilesUnderFolderQuery(), Arrays.asList(folderPath)).execute();
            return Integer.parseInt(query.getRows().iterator().next().get("test_result")) == 0;
        } catch (SQLException e) {
            logger.error("Could not retreive last known matching categories", e);
            return true;
        }
    }
}
