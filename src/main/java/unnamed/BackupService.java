package unnamed;

import com.ralvotec.model.Category;
import com.ralvotec.model.CategoryBackupSetFile;
import com.ralvotec.model.LocalRoot;
import com.ralvotec.model.QuotaImpact;
import com.ralvotec.model.ScanDomain;

import java.io.File;
import java.util.List;

import javafx.beans.property.BooleanProperty;

/**
 * The backup operations. The service implements them itself ({@link BackupServiceImpl}); the
 * console asks the service for each over the message bus ({@link BackupServiceClient}).
 * {@code AppContext.INSTANCE.getBackupService()} gives the one of the running program.
 */
public interface BackupService {

    /**
     * Scans the manual selection and computes its quota impact.
     * @param manualSelection the paths selected by the user
     * @return the quota impact, or null when the scan failed or another one was running
     */
    QuotaImpact scanManualSelection(ScanDomain manualSelection);

    /**
     * Scans the given categories and computes their quota impact.
     * @param categories the categories to back up
     * @return the quota impact, or null when the scan failed or another one was running
     */
    QuotaImpact scanCategories(List<Category> categories);

    /**
     * Scans the backup set as it stands.
     * @return the quota impact, or null when the scan failed or another one was running
     */
    QuotaImpact scanBackupSet();

    /**
     * Cancels the running scan.
     */
    void cancelScan();

    /**
     * Saves the manual selection.
     * @param manualSelection the paths selected by the user
     * @param usePendingBackupSet whether the pending backup set is saved with it
     * @return true when saved
     */
    boolean saveManualSelection(ScanDomain manualSelection, boolean usePendingBackupSet);

    /**
     * Saves the categories included in the backup set.
     * @param categories the included categories
     * @param usePendingBackupSet whether the pending backup set is saved with them
     * @return true when saved
     */
    boolean saveCategories(List<Category> categories, boolean usePendingBackupSet);

    /**
     * Starts a backup now.
     * @return true when the backup was started
     */
    boolean startBackup();

    /**
     * Stops the running backup.
     */
    void cancelBackup();

    /**
     * Pauses backing up.
     */
    void pauseBackup();

    /**
     * @return a copy of the list of all categories
     */
    List<Category> getAvailableCategories();

    /**
     * @return a copy of the list of the categories in the backup set
     */
    List<Category> getIncludedCategories();

    /**
     * @return the quota impact of the backup set, as last reloaded
     */
    QuotaImpact getQuotaImpact();

    /**
     * Reloads the quota impact of the backup set.
     */
    void reloadQuotaImpact();

    /**
     * Reloads the category sizes and the quota impact of the backup set. Service only.
     */
    void reloadBackupSetDetails();

    /**
     * Reloads the available and the included categories.
     */
    void reloadCategories();

    /**
     * @return the manual selection as stored
     */
    ScanDomain getManualSelection();

    /**
     * Lists the drives under the "Local Computer" node.
     * @param localComputer the node without a path
     * @return the drives
     */
    List<LocalRoot> getChildren(LocalRoot localComputer);

    /**
     * Lists the children of a folder that belong to the scan domain.
     * @param localRoot the folder
     * @param context the scan domain
     * @return the children
     */
    List<LocalRoot> getChildrenInDomain(LocalRoot localRoot, ScanDomain context);

    /**
     * Whether a path can be part of the scan domain.
     * @param pathString the path
     * @param context the scan domain
     * @return true when valid
     */
    boolean isPathValid(String pathString, ScanDomain context);

    /**
     * @return true while a backup runs
     */
    BooleanProperty getBackupInProgressProperty();

    /**
     * Writes the category files to a temporary file.
     * @param pendingBackupSet whether only the included categories' files are written
     * @return the file, or null when it could not be written
     */
    File getCategoriesFilesFile(boolean pendingBackupSet);

    /**
     * Saves which category files are selected.
     * @param categoriesFilesChanged the changed files
     * @param quotaImpact the quota impact shown with the changes
     * @return true when saved
     */
    boolean saveCategoriesFilesChanges(List<CategoryBackupSetFile> categoriesFilesChanged, QuotaImpact quotaImpact);

    /**
     * @return the source of the backup set status events
     */
    BackupEventSource getBackupEventSource();

    /**
     * Deletes a category.
     * @param category the category
     * @return true when deleted
     */
    boolean deleteCategory(Category category);
}
