/*
 * Scans the local drives against the current backup set, with DiskScanResultsPersister receiving
 * the matches, and returns the quota impact that results.
 */
package unnamed;

import com.ralvotec.model.QuotaImpact;

/**
 * Runs a scan in the background and computes the quota impact.
 */
public class DiskScanTask extends ScanTask {

    public DiskScanTask() {
        setResultsProcessor(new DiskScanResultsPersister());
    }
    
    public QuotaImpact computeQuotaImpact() throws Exception {

        getResultsProcessor().prepare();

        FileScanner.INSTANCE.scan(CategoryHelper.buildCurrentBackupSet(), getResultsProcessor());

        QuotaImpact quotaImpact = getResultsProcessor().buildQuotaImpact();

        // Lets ScanExecutor.cancel stop waiting. This line is not reached if an earlier step
        // throws.
        markFinished();

        return quotaImpact;
    }

    @Override
    public QuotaImpact call() throws Exception {
        return computeQuotaImpact();
    }
}
