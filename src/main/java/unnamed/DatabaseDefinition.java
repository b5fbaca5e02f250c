package unnamed;

import java.io.File;

/**
 * Where a database lives and the SQL text its manager runs. Some names are older than their
 * content: {@link #getScanResultColumns()} gives the statements that reset the user backup set,
 * {@link #getFilesPerCategoryColumns()} those that commit it, and {@link #getBackupSetColumns()}
 * the query that counts the files under a folder.
 */
public interface DatabaseDefinition {

    String getDatabaseName();

    File getDatabaseFile();

    /**
     * The file a new database is built in before it is moved to {@link #getDatabaseFile()}.
     */
    File getTempDatabaseFile();

    String getInsertCategoryQuery();

    String getSelectCategoriesQuery();

    String getSelectBackupSetCategoriesQuery();

    String getResetBackupSetCategoriesQuery();

    String getMarkCategoryInBackupSetQuery();

    String getMarkCategoryPendingQuery();

    String getInsertScanResultQuery();

    String[] getScanResultColumns();

    String getPendingQuotaQuery();

    String getRemovedQuotaQuery();

    String getContentsByCategoryQuery();

    String getBackupSetMetadataQuery();

    String getChangeByCategoryQuery();

    String[] getFilesPerCategoryColumns();

    String getFilesPerCategoryQuery();

    String getFilesPerPendingCategoryQuery();

    String getFileCategoriesQuery();

    String getBackupSetColumns();
}
