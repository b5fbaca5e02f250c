package unnamed;

import com.ralvotec.model.Category;
import com.ralvotec.model.QuotaImpact;
import com.ralvotec.model.ScanDomain;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs scans tasks on a background thread.
 */
public enum ScanExecutor {
    
    INSTANCE;
    
    private static final Logger LOGGER = LogManager.getLogger(ScanExecutor.class);
    
    /**
     * A single thread, so scans run one at a time in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadUtils.NamedThreadFactory("scanTaskExecutor"));
    private ScanTask currentTask;
    
    /**
     * Blocks the caller until the scan ends. Returns null when the scan was canceled or failed.
     */
    public QuotaImpact scanManualSelection(ScanDomain manualSelection) {
        currentTask = new ManualSelectionScanTask(manualSelection);
        Future<QuotaImpact> future = executor.submit(currentTask);
        try {
            QuotaImpact quotaImpact = future.get();
            // A canceled scan can still return normally from get(), so the task's flag decides the
            // result.
            return currentTask.isCanceled() ? null : quotaImpact;
        } catch (InterruptedException | ExecutionException ex) {
            // Marked finished so that cancel() does not wait forever on a task that ended with an
            // exception.
            currentTask.markFinished();
            LOGGER.warn("Error while scanning for Manual Selection Changes", ex);
        }
        return null;
    }

    public QuotaImpact scanCategories(List<Category> categories) {
        currentTask = new ScanCategoriesTask(categories);
        Future<QuotaImpact> future = executor.submit(currentTask);
        try {
            QuotaImpact quotaImpact = future.get();
            return currentTask.isCanceled() ? null : quotaImpact;
        } catch (InterruptedException | ExecutionException ex) {
            currentTask.markFinished();
            LOGGER.warn("Error while scanning for Categories Changes", ex);
        }
        return null;
    }

    public QuotaImpact scanDisk() {
        currentTask = new DiskScanTask();
        Future<QuotaImpact> future = executor.submit(currentTask);
        try {
            QuotaImpact quotaImpact = future.get();
            if (!currentTask.isCanceled()) {
                // Category sizes are applied, and the backup set details reloaded, only after a full
                // disk scan that was not canceled.
                CategoryHelper.applyCategorySizes(AppContext.INSTANCE.getBackupService().getIncludedCategories(), quotaImpact.getDetails());
                AppContext.INSTANCE.getBackupService().reloadBackupSetDetails();
            }
            return currentTask.isCanceled() ? null : quotaImpact;
        } catch (InterruptedException | ExecutionException ex) {
            currentTask.markFinished();
            LOGGER.warn("Error while scanning for Disk Changes", ex);
        }
        return null;
    }

    /**
     * Blocks until the current task reports finished. Does nothing if no scan has started.
     */
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel();
            while (!currentTask.isFinished()) {
                ThreadUtils.waitBriefly();
            }
        }
    }
}
