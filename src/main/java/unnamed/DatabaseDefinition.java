package unnamed;

import java.io.File;

/**
 * Where a database lives and the SQL text its manager runs.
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

    String[] getResetUserBackupSetStatements();

    String getPendingQuotaQuery();

    String getRemovedQuotaQuery();

    String getContentsByCategoryQuery();

    String getBackupSetMetadataQuery();

    String getChangeByCategoryQuery();

    String[] getCommitUserBackupSetStatements();

    String getFilesPerCategoryQuery();

    String getFilesPerPendingCategoryQuery();

    String getFileCategoriesQuery();

    String getCountFilesUnderFolderQuery();
}
