/*
 * Saves the categories the browser marks as included. It tells the service to reuse the last
 * scanned pending backup set when that set has the same categories. On success the browser is
 * reloaded on the UI thread from the service's included and available categories; a false result
 * shows the save-failed alert, and exceptions go to SaveTask's failure handling.
 */
package unnamed;

import com.ralvotec.model.BackupSet;

import javafx.collections.FXCollections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Save changes in categories.
 *
 */

public class SaveCategoriesTask extends SaveTask {

    private static final Logger LOGGER = LogManager.getLogger(SaveCategoriesTask.class);
    public static final String TITLE = "Save Categories";
    private final BackupSet lastScannedBackupSet;    
    private final CategoriesBrowser categoriesBrowser;

    public SaveCategoriesTask(CategoriesBrowser categoriesBrowser, BackupSet lastScannedBackupSet) {
        this.categoriesBrowser = categoriesBrowser;
        this.lastScannedBackupSet = lastScannedBackupSet;
    }

    @Override
    protected Void call() throws Exception {      	
    	
        // Set equality through containsAll both ways, ignoring order and duplicates. Included
        // [A,B] against scanned [B,A] gives true, [A] against [A,B] gives false, and no scanned
        // set gives false.
        boolean usePendingBackupSet = lastScannedBackupSet != null && categoriesBrowser.getIncludedCategories().containsAll(lastScannedBackupSet.getCategories()) && lastScannedBackupSet.getCategories().containsAll(categoriesBrowser.getIncludedCategories());
   
        LOGGER.trace("{} Started for categories {}, using pending backupset: {}", TITLE, categoriesBrowser.getIncludedCategories(), usePendingBackupSet);
        // The flag lets the service reuse the set that was already scanned instead of building a
        // new one when the categories are unchanged.
        if(AppContext.INSTANCE.getBackupService().saveCategories(categoriesBrowser.getIncludedCategories(), usePendingBackupSet)){
            // The browser is refreshed from the service rather than from its own lists, so it
            // shows what was actually stored. The included list is passed both plain and wrapped
            // in an observable list.
            AppContext.INSTANCE.runOnUiThread(() -> {categoriesBrowser.setCategories(AppContext.INSTANCE.getBackupService().getIncludedCategories(),
            		FXCollections.observableList(AppContext.INSTANCE.getBackupService().getAvailableCategories()),
            		FXCollections.observableList(AppContext.INSTANCE.getBackupService().getIncludedCategories()));
                                                 });
        } else {
            showFailureDialog();
        }

        return null;
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    @Override
    protected String getTaskName() {
        return TITLE;
    }

}
