/*
 * Measures the quota effect of a manual selection by scanning only that selection's category. The
 * user backup set combines the included categories with the selection, so files still covered
 * elsewhere are not counted as removed. computeQuotaImpact runs prepare, scan and buildQuotaImpact
 * in that order.
 */
package unnamed;

import com.ralvotec.model.Category;
import com.ralvotec.model.QuotaImpact;
import com.ralvotec.model.ScanDomain;
import com.ralvotec.model.BackupSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a scan in the background and computes the quota impact.
 */
public class ManualSelectionScanTask extends ScanTask {
    
    private static final Logger LOGGER = LogManager.getLogger(ManualSelectionScanTask.class);
    
    private final BackupSet userBackupSet;
    private final BackupSet scannedBackupSet;

    public ManualSelectionScanTask(ScanDomain manualSelection) {
        
        Category manualSelectionCategory =  CategoryHelper.createManualSelectionCategory(manualSelection);

        userBackupSet = new BackupSet();
        // Reads the included categories once, at construction. Later changes are not seen by this
        // task.
        userBackupSet.getCategories().addAll(AppContext.INSTANCE.getBackupService().getIncludedCategories());
        userBackupSet.getCategories().add(manualSelectionCategory);

        scannedBackupSet = new BackupSet();
        scannedBackupSet.getCategories().add(manualSelectionCategory);

        setResultsProcessor(new ScanResultsPersister(userBackupSet, scannedBackupSet));
    }

    public QuotaImpact computeQuotaImpact() throws Exception {

        getResultsProcessor().prepare();

        FileScanner.INSTANCE.scan(scannedBackupSet, getResultsProcessor());

        QuotaImpact quotaImpact = getResultsProcessor().buildQuotaImpact();

        // When an earlier step throws, this line is skipped, and ScanExecutor's catch block calls
        // markFinished instead.
        markFinished();

        return quotaImpact;
    }

    @Override
    public QuotaImpact call() throws Exception {
        return computeQuotaImpact();
    }
}
