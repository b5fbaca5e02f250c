/*
 * Supplies the SQL text and database file locations that a DatabaseDefinition user needs for the
 * backup database. Each getter returns either a fixed string or a value held in
 * BackupDatabaseConstants or AppPaths, and the class keeps no state. Callers must bind each ?
 * parameter in the column order written in the statement. The quota queries sum sizes with
 * total(), which, as in SQLite, gives 0.0 instead of NULL when no row matches.
 */
package unnamed;

import java.io.File;

public class BackupSqlStatements implements DatabaseDefinition {
    
    @Override
    public String getDatabaseName() {
        return BackupDatabaseConstants.backupDatabaseName;
    }

    @Override
    public File getDatabaseFile() {
        return AppPaths.databaseFile;
    }
    
    @Override
    public File getTempDatabaseFile() {
        return AppPaths.tempDatabaseFile;
    }

    @Override
    public String getInsertCategoryQuery() {
        // Binds three values in order: name, css class, definition file. Both set flags start at
        // 0, so a new category belongs to neither the backup set nor the pending set until one of
        // the mark queries is run.
        return "INSERT INTO categories(category_name, category_css_class, category_definition_file, category_is_in_backupset, category_is_in_pending_backupset) VALUES (?,?,?,0,0)";
    }

    @Override
    public String getSelectCategoriesQuery() {
        return "SELECT category_id, category_name, category_css_class, category_definition_file FROM categories";
    }

    @Override
    public String getSelectBackupSetCategoriesQuery() {
        // Returns only rows whose flag was set by getMarkCategoryInBackupSetQuery and not yet
        // cleared by getResetBackupSetCategoriesQuery.
        return "SELECT category_id, category_name, category_css_class, category_definition_file FROM categories WHERE category_is_in_backupset = 1";
    }

    @Override
    public String getResetBackupSetCategoriesQuery() {
        // Has no WHERE clause, so it clears the flag on every category. The pending flag is left
        // as it is.
        return "UPDATE categories SET category_is_in_backupset = 0";
    }

    @Override
    public String getMarkCategoryInBackupSetQuery() {
        return "UPDATE categories SET category_is_in_backupset = 1 WHERE category_id = ?";
    }

    @Override
    public String getMarkCategoryPendingQuery() {
        // Sets only the pending flag. getResetBackupSetCategoriesQuery does not touch this column.
        return "UPDATE categories SET category_is_in_pending_backupset = 1 WHERE category_id = ?";
    }

    @Override
    public String getInsertScanResultQuery() {
        // Binds four values in order: path, size, last-modified time and category id.
        return "INSERT INTO scan_results(file_path, file_size, file_last_modified, category_id) VALUES (?,?,?,?)";
    }

    @Override
    public String[] getResetUserBackupSetStatements() {
        return BackupDatabaseConstants.BackupSetQueries.backupSetResetStatements;
    }

    public String getInsertBackupSetFileQuery() {
        // Binds only the path. The file starts as neither backed up nor locally deleted.
        return "INSERT INTO user_backup_set_files(file_path, is_backed_up, is_locally_deleted) values (?, 0, 0)";
    }

    public String getSelectBackupSetFileQuery() {
        // Looks the file up by exact path and binds one value, the path.
        return "SELECT file_id, file_path, is_backed_up, is_locally_deleted FROM user_backup_set_files WHERE file_path = ?";
    }

    @Override
    public String getPendingQuotaQuery() {
        // Sums the versions still to upload, counting only files that are not backed up, not
        // locally deleted and not removed from the set. For example, one such file with unbacked
        // versions of 10 and 20 bytes adds 30.
        return "select total(backup_set_files_versions.file_size) as pending_quota "
                + "from backup_set_files "
                + "join backup_set_files_versions on backup_set_files.file_id = backup_set_files_versions.file_id "
                + "where backup_set_files.is_backed_up = 0 "
                + "and backup_set_files.is_locally_deleted = 0 "
                + "and backup_set_files.is_removed_from_backup_set = 0 "
                + "and backup_set_files_versions.is_backed_up = 0";
    }

    @Override
    public String getRemovedQuotaQuery() {
        // Sums the backed-up, non-empty versions of files removed from the backup set. The column
        // alias is also pending_quota, so a caller reading by name uses the same label as the
        // pending query.
        return "select total(backup_set_files_versions.file_size) as pending_quota "
                + "from backup_set_files "
                + "join backup_set_files_versions on backup_set_files.file_id = backup_set_files_versions.file_id "
                + "where  backup_set_files.is_removed_from_backup_set = 1 "
                + "and backup_set_files_versions.is_backed_up = 1 "
                + "and backup_set_files_versions.file_size > 0";
    }

    @Override
    public String getContentsByCategoryQuery() {
        return "select category_id, category_files, category_size from backup_set_contents_by_category";
    }

    @Override
    public String getBackupSetMetadataQuery() {
        return "select category_id, " +
                "category_name, " +
                "category_css_class, " +
                "category_files, " +
                "category_size " +
                "from backup_set_metadata";
    }

    @Override
    public String getChangeByCategoryQuery() {
        return "select category_id, category_files, category_size from backup_set_change_by_category";
    }

    @Override
    public String[] getCommitUserBackupSetStatements() {
        return BackupDatabaseConstants.BackupSetQueries.commitStatements; 
    }

    @Override
    public String getFilesPerCategoryQuery() {
        return "select category_id, category_name, file_id, file_path, in_backupset, is_locally_deleted from files_per_category";
    }

    @Override
    public String getFilesPerPendingCategoryQuery() {
        return "select category_id, category_name, file_id, file_path, in_backupset, is_locally_deleted from files_per_pending_category";
    }

    @Override
    public String getFileCategoriesQuery() {
        // Lists the categories joined to one file through backup_set_files_categories, binding
        // file_id. A file in two categories yields two rows.
        return "SELECT categories.category_id, category_name, category_css_class, category_definition_file "
                + "FROM categories join backup_set_files_categories on categories.category_id = backup_set_files_categories.category_id "
                + "where file_id = ?";
    }

    @Override
    public String getCountFilesUnderFolderQuery() {
        return BackupDatabaseConstants.BackupSetQueries.countFilesUnderFolderSql;
    }
}
