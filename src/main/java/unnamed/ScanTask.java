/*
 * Base class for scan tasks. It holds the results processor and the canceled and finished flags,
 * which are volatile because other threads read them. Subclasses set the processor in their
 * constructor and call markFinished after computing.
 */
package unnamed;

import com.ralvotec.model.QuotaImpact;

import java.util.concurrent.Callable;

/**
 * Runs a scan in the background and computes the quota impact.
 */
public abstract class ScanTask implements Callable<QuotaImpact> {

    private volatile boolean canceled = false;
    private volatile boolean finished = false;
    private ScanResultsProcessor resultsProcessor;
    
    protected ScanResultsProcessor getResultsProcessor() {
        return resultsProcessor;
    }

    protected void setResultsProcessor(ScanResultsProcessor scanResultsProcessor) {
        this.resultsProcessor = scanResultsProcessor;
    }
    
    public boolean isCanceled() {
        return canceled;
    }
    
    public void markFinished() {
        finished = true;
    }
    
    public boolean isFinished() {
        return finished;
    }

    /**
     * Flags the task, blocks until FileScanner's walk returns, then makes the processor's next
     * checkCanceled throw. resultsProcessor must already be set.
     */
    public void cancel() {
        canceled = true;
        FileScanner.INSTANCE.cancelScan();
        resultsProcessor.cancel();
    }
}
