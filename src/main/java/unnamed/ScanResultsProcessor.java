package unnamed;

import com.ralvotec.model.QuotaImpact;

/**
 * Responsible for building the changes in quota based on the results of a scan.
 */
public abstract class ScanResultsProcessor implements CategoryFileVisitor.FileMatchedListener {

    private volatile boolean canceled;

    public abstract void prepare();

    public abstract QuotaImpact buildQuotaImpact();

    /**
     * Called inside long loops and queued database actions, so a cancel stops them at the next
     * check.
     */
    public void checkCanceled() throws ScanCanceledException {
        if (canceled) {
            throw new ScanCanceledException();
        }
    }

    public void cancel() {
        canceled = true;
    }
}
