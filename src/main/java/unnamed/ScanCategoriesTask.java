/*
 * Rescans the given categories after reloading each definition and returns the resulting quota
 * impact. Only the listed categories are walked. The user backup set also holds the current manual
 * selection, so the result keeps the user's full selection in view.
 */
package unnamed;

import com.ralvotec.model.Category;
import com.ralvotec.model.QuotaImpact;
import com.ralvotec.model.BackupSet;

import java.util.List;

public class ScanCategoriesTask extends ScanTask {
    
    private final BackupSet userBackupSet;
    private final BackupSet scannedBackupSet;

    public ScanCategoriesTask(List<Category> categories) {
        
        // Reload each category definition before scanning
        categories.forEach((category) -> CategoryHelper.reloadCategory(category));

        userBackupSet = new BackupSet();
        userBackupSet.getCategories().addAll(categories);
        // Adding the manual selection stops files it covers from being marked removed by
        // ScanResultsPersister.
        userBackupSet.getCategories().add(CategoryHelper.createManualSelectionCategory(AppContext.INSTANCE.getBackupService().getManualSelection()));

        scannedBackupSet = new BackupSet();
        scannedBackupSet.getCategories().addAll(categories);

        setResultsProcessor(new ScanResultsPersister(userBackupSet, scannedBackupSet));
    }
    
    public QuotaImpact computeQuotaImpact() throws Exception {

        getResultsProcessor().prepare();
        
        FileScanner.INSTANCE.scan(scannedBackupSet, getResultsProcessor());
        
        QuotaImpact quotaImpact = getResultsProcessor().buildQuotaImpact();
        
        markFinished();
        
        return quotaImpact;
    }

    @Override
    public QuotaImpact call() throws Exception {
        return computeQuotaImpact();
    }
}
