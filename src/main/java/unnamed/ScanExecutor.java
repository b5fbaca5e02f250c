/*
 * Runs one scan task at a time on a single named background thread, while blocking the caller
 * until that task completes. Each scan method records its task as current so cancel can reach it,
 * submits the task, and returns its quota impact. It returns null when the task was canceled or
 * failed. cancel stops the newest task and waits until that task reports finished.
 */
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
 * Runs scan tasks on a background thread.
 */
public enum ScanExecutor {
    
    INSTANCE;
    
    private static final Logger LOGGER = LogManager.getLogger(ScanExecutor.class);
    
    /**
     * A single thread means a scan submitted while another runs waits in the queue behind it. The
     * executor is static and shared by all callers.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadUtils.NamedThreadFactory("scanTaskExecutor"));
    // The newest task; each scan method keeps its own in a local, as another scan may replace it.
    private volatile ScanTask currentTask;
    
    public QuotaImpact scanManualSelection(ScanDomain manualSelection) {
        ScanTask task = new ManualSelectionScanTask(manualSelection);
        currentTask = task;
        Future<QuotaImpact> future = executor.submit(task);
        try {
            QuotaImpact quotaImpact = future.get();
            // A canceled task can still produce a value. That value is discarded here.
            return task.isCanceled() ? null : quotaImpact;
        } catch (InterruptedException | ExecutionException ex) {
            // computeQuotaImpact skips markFinished when it throws, so it is set here. Otherwise a
            // cancel waiting on this task would loop forever.
            task.markFinished();
            LOGGER.warn("Error while scanning for Manual Selection Changes", ex);
        }
        return null;
    }

    public QuotaImpact scanCategories(List<Category> categories) {
        ScanTask task = new ScanCategoriesTask(categories);
        currentTask = task;
        Future<QuotaImpact> future = executor.submit(task);
        try {
            QuotaImpact quotaImpact = future.get();
            return task.isCanceled() ? null : quotaImpact;
        } catch (InterruptedException | ExecutionException ex) {
            task.markFinished();
            LOGGER.warn("Error while scanning for Categories Changes", ex);
        }
        return null;
    }

    public QuotaImpact scanDisk() {
        ScanTask task = new DiskScanTask();
        currentTask = task;
        Future<QuotaImpact> future = executor.submit(task);
        try {
            QuotaImpact quotaImpact = future.get();
            if (!task.isCanceled()) {
                // Category sizes are applied, and the backup set details reloaded, only after a full
                // disk scan that was not canceled.
                CategoryHelper.applyCategorySizes(AppContext.INSTANCE.getBackupService().getIncludedCategories(), quotaImpact.getDetails());
                AppContext.INSTANCE.getBackupService().reloadBackupSetDetails();
            }
            return task.isCanceled() ? null : quotaImpact;
        } catch (InterruptedException | ExecutionException ex) {
            task.markFinished();
            LOGGER.warn("Error while scanning for Disk Changes", ex);
        }
        return null;
    }

    /**
     * Reads currentTask once, so a scan that replaces it meanwhile does not change the target. The
     * method returns only after that task has reached markFinished, which for a queued task
     * happens only once it has run.
     */
    public void cancel() {
        ScanTask task = currentTask;
        if (task != null) {
            task.cancel();
            while (!task.isFinished()) {
                ThreadUtils.waitBriefly();
            }
        }
    }
}
