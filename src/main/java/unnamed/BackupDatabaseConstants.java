/*
 * Holds the names, column labels, built-in category definitions and SQL text that the backup
 * database code shares. Fields declared in an interface are implicitly public, static and final,
 * so the nested interfaces act as constant groups. The queries work on a committed copy of the
 * backup set (the backup_set_* tables) and a user working copy (the user_backup_set_* tables). The
 * reset statements copy committed rows into the working copy, the commit statements copy the
 * working copy into the committed tables, and the quota queries read the committed tables.
 */
package unnamed;

import com.ralvotec.model.Category;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public interface BackupDatabaseConstants {

    /**
     * These are the names of the two databases and of the JSON metadata files for categories and
     * the backup set.
     */
    String backupDatabaseName = "Backup Database";
    String backupSetDatabaseName = "Backup Set Database";
    String categoryMetadataFile =  "categoryMetadata.json";
    String backupSetMetadataFile = "backupSetMetadata.json";


    /**
     * These are the column labels used by the tables and views queried below, for reading result
     * sets by name.
     */
    interface ColumnNames {
        String categoryIdColumn = "category_id";
        String categoryNameColumn = "category_name";
        String categoryCssClassColumn = "category_css_class";
        String categoryDefinitionFileColumn = "category_definition_file";
        String categoryMatchingFilesColumn = "category_matching_files";
        String categoryFilesColumn = "category_files";
        String categorySizeColumn = "category_size";
        String fileIdColumn = "file_id";
        String filePathColumn = "file_path";
        String isBackedUpColumn = "is_backed_up";
        String isLocallyDeletedColumn = "is_locally_deleted";
        String isRemovedFromBackupSetColumn = "is_removed_from_backup_set";
        String fileSizeColumn = "file_size";
        String fileLastModifiedColumn = "file_last_modified";
        String inBackupsetColumn = "in_backupset";
        String lastBackupTimestampColumn = "last_backup_timestamp";
        String lastBackupHashColumn = "last_backup_hash";
        String lastBackupSizeColumn = "last_backup_size";
        String pendingQuotaColumn = "pending_quota";
    }

    /**
     * The Category objects are built once, when this interface is first initialized, and every
     * user of these constants shares them.
     */
    interface CategoryDefinitions {
        String bulletSeparator =  " * ";
        String customSuffix = " (Custom)";
        /**
         * Ids run from 1 to 13 in declaration order, and Manual Selection is the only category
         * with a null CSS class.
         */
        Category manualSelectionCategory = new Category(1L, "Manual Selection",
                null, "manual_selection.properties");
        Category desktopCategory = new Category(2L, "Desktop",
                "category-desktop", "standard_desktop.properties");
        Category documentsCategory = new Category(3L, "Documents",
                "category-documents", "standard_documents.properties");
        Category emailCategory = new Category(4L, "Email",
                "category-emails", "standard_emails.properties");
        Category financeCategory = new Category(5L, "Finance",
                "category-finance", "standard_finance.properties");
        Category musicCategory = new Category(6L, "Music",
                "category-music", "standard_music.properties");
        Category imagesCategory = new Category(7L, "Photos and Images",
                "category-images", "standard_images.properties");
        Category presentationsCategory = new Category(8L, "Presentations",
                "category-presentations", "standard_presentations.properties");
        Category spreadsheetsCategory = new Category(9L, "Spreadsheets and Databases",
                "category-data", "standard_data.properties");
        Category videoCategory = new Category(10L, "Video",
                "category-video", "standard_videos.properties");
        Category addressBookCategory = new Category(11L, "Address Book",
                "category-address-book", "standard_addressbook.properties");
        Category icalendarCategory = new Category(12L, "iCalendar",
                "category-icalendar", "standard_icalendar.properties");
        Category keychainsCategory = new Category(13L, "Keychains",
                "category-keychains", "standard_keychains.properties");

        /**
         * When STANDARD_CATEGORIES_ONLY is true the list holds the first ten categories; otherwise
         * it adds Address Book, iCalendar and Keychains, thirteen in all. Arrays.asList returns a
         * fixed-size list, so add or remove throw UnsupportedOperationException.
         */
        List<Category> defaultCategories =
                Toggles.Flags.STANDARD_CATEGORIES_ONLY
                    ? Arrays.asList( manualSelectionCategory, desktopCategory, documentsCategory,
                        emailCategory, financeCategory, musicCategory, imagesCategory,
                        presentationsCategory, spreadsheetsCategory, videoCategory)
                    : Arrays.asList( manualSelectionCategory, desktopCategory, documentsCategory,
                        emailCategory, financeCategory, musicCategory, imagesCategory,
                        presentationsCategory, spreadsheetsCategory, videoCategory,
                        addressBookCategory, icalendarCategory, keychainsCategory);
    }

    interface BackupSetQueries {

        /**
         * A new category starts outside both the backup set and the pending set. Its id is not
         * supplied, so the table assigns it.
         */
        String insertCategorySql = "INSERT INTO categories(category_name, category_css_class, "
                + "category_definition_file, category_is_in_backupset, category_is_in_pending_backupset) "
                + "VALUES (?,?,?,0,0)";

        String selectCategoriesSql = "SELECT category_id, category_name, category_css_class, "
                + "category_definition_file FROM categories";

        String selectBackupSetCategoriesSql = "SELECT category_id, category_name, category_css_class, "
                + "category_definition_file FROM categories WHERE category_is_in_backupset = 1";

        /**
         * This clears the flag on every category; markCategoryInBackupSetSql then marks the chosen
         * ids to rebuild the set.
         */
        String clearBackupSetCategoriesSql = "UPDATE categories SET category_is_in_backupset = 0";

        String markCategoryInBackupSetSql = "UPDATE categories SET category_is_in_backupset = 1 "
                + "WHERE category_id = ?";

        /**
         * The reset statements clear this flag again for every category.
         */
        String markCategoryPendingSql = "UPDATE categories SET category_is_in_pending_backupset = 1 "
                + "WHERE category_id = ?";

        /**
         * It binds the path, size, last-modified time and category id, in that order.
         */
        String insertScanResultSql = "INSERT INTO scan_results(file_path, file_size, file_last_modified, "
                + "category_id) VALUES (?,?,?,?)";

        /**
         * Throws away the working copy. Scan results and the user tables are emptied, the
         * dependent tables before user_backup_set_files. The committed rows are then copied back
         * in the opposite order, and every pending flag is cleared. INSERT ... SELECT * matches
         * columns by position, so each user table must keep the same column order as its committed
         * twin.
         */
        String[] backupSetResetStatements = new String[] {
            "DELETE FROM scan_results",
            "DELETE FROM user_backup_set_files_categories",
            "DELETE FROM user_backup_set_files_versions",
            "DELETE FROM user_backup_set_files",
            "INSERT INTO user_backup_set_files SELECT * FROM backup_set_files",
            "INSERT INTO user_backup_set_files_versions SELECT * FROM backup_set_files_versions",
            "INSERT INTO user_backup_set_files_categories SELECT * FROM backup_set_files_categories",
            "UPDATE categories SET category_is_in_pending_backupset = 0"
        };

        /**
         * A new working-set file starts as not backed up and not locally deleted, and the table
         * assigns its id.
         */
        String insertUserFileSql = "INSERT INTO user_backup_set_files(file_path, is_backed_up, is_locally_deleted) "
                + "values (?, 0, 0)";

        String selectUserFileByPathSql = "SELECT file_id, file_path, is_backed_up, is_locally_deleted "
                + "FROM user_backup_set_files WHERE file_path = ?";

        /**
         * Sums the sizes of versions not yet backed up, for files that are pending, still present
         * and still in the set. SQLite's total() gives 0.0 rather than NULL when nothing matches.
         * Example: one such file with versions of 10 and 25 bytes that are not yet backed up gives
         * 35.
         */
        String pendingQuotaSql = "select total(backup_set_files_versions.file_size) as pending_quota "
                + "from backup_set_files "
                + "join backup_set_files_versions "
                + "on backup_set_files.file_id = backup_set_files_versions.file_id "
                + "where backup_set_files.is_backed_up = 0 "
                + "and backup_set_files.is_locally_deleted = 0 "
                + "and backup_set_files.is_removed_from_backup_set = 0 "
                + "and backup_set_files_versions.is_backed_up = 0";

        /**
         * Sums the backed-up, non-empty versions of files removed from the set, under the same
         * pending_quota label.
         */
        String removedPendingQuotaSql = "select total(backup_set_files_versions.file_size) "
                + "as pending_quota from backup_set_files join backup_set_files_versions "
                + "on backup_set_files.file_id = backup_set_files_versions.file_id "
                + "where  backup_set_files.is_removed_from_backup_set = 1 "
                + "and backup_set_files_versions.is_backed_up = 1 "
                + "and backup_set_files_versions.file_size > 0";

        /**
         * These three read precomputed views; the first and third return file counts and sizes per
         * category under the category_files and category_size labels.
         */
        String contentsByCategorySql = "select category_id, category_files, category_size "
                + "from backup_set_contents_by_category";

        String backupSetMetadataSql = "select category_id, category_name, category_css_class, "
                + "category_files, category_size from backup_set_metadata";

        String changeByCategorySql = "select category_id, category_files, category_size "
                + "from backup_set_change_by_category";

        /**
         * Promotes the working copy: the committed tables are emptied and refilled from the user
         * tables, and the user tables are emptied afterwards. It uses the same positional SELECT *
         * matching as the reset statements, and it also clears scan results.
         */
        String[] commitStatements = new String[] {
            "DELETE FROM scan_results",
            "DELETE FROM backup_set_files_categories",
            "DELETE FROM backup_set_files_versions",
            "DELETE FROM backup_set_files",
            "INSERT INTO backup_set_files SELECT * FROM user_backup_set_files",
            "INSERT INTO backup_set_files_versions SELECT * FROM user_backup_set_files_versions",
            "INSERT INTO backup_set_files_categories SELECT * FROM user_backup_set_files_categories",
            "DELETE FROM user_backup_set_files_categories",
            "DELETE FROM user_backup_set_files_versions",
            "DELETE FROM user_backup_set_files"
        };

        /**
         * Both list files per category; the second reads the view for the pending set.
         */
        String filesPerCategorySql = "select category_id, category_name, file_id, file_path, in_backupset, "
                + "is_locally_deleted from files_per_category";

        String filesPerPendingCategorySql = "select category_id, category_name, file_id, file_path, in_backupset, "
                + "is_locally_deleted from files_per_pending_category";

        /**
         * Returns the categories linked to one file id through the committed mapping table.
         */
        String categoriesForFileSql = "SELECT categories.category_id, "
                + "category_name, category_css_class, category_definition_file "
                + "FROM categories "
                + "join backup_set_files_categories on categories.category_id = backup_set_files_categories.category_id "
                + "where file_id = ?";

        /**
         * File.separator is read when the interface loads. Example on a system using '/': binding
         * '/home/a' builds the pattern '/home/a/%', which counts '/home/a/x' but not '/home/ab' or
         * the folder itself.
         */
        String countFilesUnderFolderSql = "select count(*) as test_result from backup_set_files where file_path "
                + "like ? || '" + File.separator + "' || '%'";
    }
}
