/*
 * Loads the current backup set's files into the categories file editor after the inherited quota
 * check. applyQuotaImpact runs on the task thread: it closes the storage-check dialog and clears
 * the editor on the UI thread, and spins until that clear has happened. It then gets a files file
 * from the backup service, parses it, and queues UI-thread batches of up to 1000 tree items.
 * Finally it waits until every item is added or the task is cancelled. done deletes the file once
 * the task finishes.
 */
package unnamed;

import com.ralvotec.model.CategoryBackupSetFile;
import com.ralvotec.model.QuotaImpact;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.control.TreeItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads and displays editable set of files in the current backupset
 *
 */

public class LoadCategoriesFilesTask extends CheckQuotaWithoutBackupSetChangeTask {

    private static final Logger LOGGER = LogManager.getLogger(LoadCategoriesFilesTask.class);
    private static final String TITLE = "Load Categories Files Editor Task";
    private final static int BATCH_SIZE = 1000;
    private final CategoriesFilesEditor categoriesFilesEditor;    
    /**
     * volatile so the worker thread's spin loop sees the flag that the UI thread sets.
     */
    private volatile boolean editorCleared = false;  
    /**
     * Written from the UI-thread batches and polled by the worker thread, hence atomic.
     */
    private final AtomicInteger addedCount = new AtomicInteger(0);
    
    private File categoriesFile;
    

    public LoadCategoriesFilesTask(QuotaProgressBar quotaProgressBar, CategoriesFilesEditor categoriesFilesEditor) {
        super(quotaProgressBar);
        this.categoriesFilesEditor = categoriesFilesEditor;
    }

    @Override
    protected String getTaskName() {
        return TITLE;
    }

    @Override
    protected void applyQuotaImpact(QuotaImpact quotaImpact) {
        super.applyQuotaImpact(quotaImpact);
        
        showLoadingDialog();

        AppContext.INSTANCE.runOnUiThread(() -> {
            getStorageCheckDialog().setAnswer(ProgressDialog.Answer.CLOSE);
            categoriesFilesEditor.clear();
            editorCleared = true;
        });


        // Loading must wait for the clear, otherwise a clear running late could wipe batches that
        // were already added.
        while (!editorCleared) {
            ThreadUtils.yieldThread();
        }

        if (isCancelled()) {
            throw new IllegalStateException("Cancelled by user before loading items.");
        }

        //Load item tree information
        categoriesFile = AppContext.INSTANCE.getBackupService().getCategoriesFilesFile(false);

       /*If cancelled, then delete the created
          file and kill the load categories task.
       */
        if (isCancelled()) {
            // The file is removed before aborting, because the exception ends the task here.
            FeatureFlags.deleteTempFile(categoriesFile);
            throw new IllegalStateException("Cancelled by user during loading items.");
        }
        
		final List<CategoryBackupSetFile> files = BackupSetMetadataStore.loadCategoryFiles(
                categoriesFile, this);


        if (isCancelled()) {
            throw new IllegalStateException("Cancelled by user during loading items.");
        }
 
        // A null list is turned into an exception, so the task fails instead of showing an empty
        // editor.
        if (files == null) {
            throw new IllegalStateException("Error during loading categories files from file");
        }

        categoriesFilesEditor.loadFiles(files);

        int numberOfFiles = files.size();


		// Declarative and ordered batch processing
        IntStream.range(0, numberOfFiles / BATCH_SIZE + 1).forEach(index -> {
            if (isCancelled()) {
                throw new IllegalStateException("Cancelled by user during loading items.");
            }

			// Clipped to numberOfFiles below, so the last sublist never runs past the end of the
			// list.
			int nextIndexCandidate = (index + 1) * BATCH_SIZE;
			AppContext.INSTANCE.runOnUiThread(() -> {
                // A batch queued before cancellation is skipped if cancellation arrives before the
                // UI thread runs it.
                if (isCancelled()) {
                    return;
                }
				List<TreeItem<CategoryBackupSetFile>> batch = files.subList(
						index * BATCH_SIZE,
						nextIndexCandidate > numberOfFiles ? numberOfFiles
								: nextIndexCandidate)
								.stream()
								.map(categoryBackupSetFile -> new TreeItem<>(
										categoryBackupSetFile))
										.collect(Collectors.toList());
			    categoriesFilesEditor.addItems(batch);
        
				addedCount.addAndGet(batch.size());
			});
		});

		// The batches run later on the UI thread, so without this wait the task could finish while
		// the editor is still filling. The loop exits on cancellation because skipped batches
		// never raise the count.
		while (addedCount.get() < numberOfFiles && !isCancelled()) {
            LOGGER.trace("Added {} out of {} files", addedCount, numberOfFiles);
            ThreadUtils.sleep(Durations.Units.Interval.UPDATE_INTERVAL.toMillis());			
		}

        LOGGER.trace("Added {} out of {} files", addedCount, numberOfFiles);       
       
    }
        
    @Override
    protected void done() {
        super.done();
        // Runs after every ending of the task, so the parsed file is removed whether loading
        // succeeded, failed or was cancelled.
        FeatureFlags.deleteTempFile(categoriesFile);
    }
}
