/*
 * Deletes a single category through the backup service on a background thread. A false result is
 * turned into an exception, so failed() logs it and shows an error alert that names the category.
 * Success and the failure alert both end with unlockUi.
 */
package unnamed;

import com.ralvotec.model.Category;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A task for removing a category from a backupset.
 *
 */
public class RemoveCategoryTask extends Task<Void> {

    private static final Logger LOGGER = LogManager.getLogger(RemoveCategoryTask.class);
    public static final String TITLE = "Remove Category";
    private final Category category;

    public RemoveCategoryTask(Category category) {
        this.category = category;
    }

    @Override
    protected Void call() throws Exception {
        // The service reports failure as false; throwing routes that case into failed() instead of
        // letting the task succeed.
        if(!AppContext.INSTANCE.getBackupService().deleteCategory(category)){
            throw new IllegalStateException("Failed to remove category "+category);
        }
        return null;
    }

    @Override
    protected void failed() {
        super.failed();
        LOGGER.error("Failed to execute " + TITLE, getException());
        showRemoveFailed();
    }

    @Override
    protected void succeeded() {
        super.succeeded();
        LOGGER.trace("Succeeded " + TITLE);
        AppContext.INSTANCE.unlockUi();
    }

    protected void showRemoveFailed(){
        AppContext.INSTANCE.runOnUiThread(() -> {
            DevicesUnavailableAlert removeFailedAlert = new DevicesUnavailableAlert("Failed to delete the category "+category.getName(), DevicesUnavailableAlert.InfoDialogType.ERROR);
            removeFailedAlert.show(AppContext.INSTANCE.getMainWindow());
            // The UI is unlocked only after the alert is shown, so the user cannot act before
            // seeing the error.
            AppContext.INSTANCE.unlockUi();
        });
    }
}
