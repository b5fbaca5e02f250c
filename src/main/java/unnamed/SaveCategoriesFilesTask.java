/*
 * Saves the user's per-file selection changes. call keeps only the editor files whose selection
 * was modified and passes them to the backup service together with the quota impact currently held
 * by the quota bar. A false result shows the save-failed alert; exceptions go to the inherited
 * failure handling.
 */
package unnamed;

import com.ralvotec.model.CategoryBackupSetFile;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Save changes in category files.
 *
 */

public class SaveCategoriesFilesTask extends SaveTask {

    private static final Logger LOGGER = LogManager.getLogger(SaveCategoriesFilesTask.class);
    public static final String TITLE = "Save Categories Files";
    
    private final CategoriesFilesEditor categoriesFilesEditor;
    private final QuotaProgressBar quotaProgressBar;

    public SaveCategoriesFilesTask(QuotaProgressBar quotaProgressBar, CategoriesFilesEditor categoriesFilesEditor) {
        super();        
        this.categoriesFilesEditor = categoriesFilesEditor;
        this.quotaProgressBar = quotaProgressBar;
    }

    @Override
    protected Void call() throws Exception {
    	      	
    	//Collect files that have been modified by user
        List<CategoryBackupSetFile> changedFiles = categoriesFilesEditor.getFiles().stream()
                     .filter(file -> file.isSelectionModified()).collect(Collectors.toList());
        
        LOGGER.trace("{} Started for files {}", TITLE, changedFiles);

        // On a false result the alert is posted but the task still completes normally, so
        // succeeded() also runs afterwards.
        if(!AppContext.INSTANCE.getBackupService().saveCategoriesFilesChanges(changedFiles, quotaProgressBar.getQuotaImpact())) {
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
