/*
 * Accumulates the byte counts reported during a backup. At most once per update interval it
 * dispatches a processing-file event to the task, built from the task's current event, the bytes
 * added since the last report and the average rate since construction. Cancellation is read
 * straight from the task.
 */
package unnamed;

import com.ralvotec.model.BackupEvent;

/**
 * A class for tracking and reporting backup progress information to the backup task.
 *
 */
public class BackupProgressTracker  implements ByteProgressListener{

    private final BackupTask backupTask;
    private long bytesSinceUpdate = 0;
    private long lastUpdateTime = 0;
    private long totalBytes = 0;
    private final long startTime;
   
    public BackupProgressTracker(BackupTask backupTask) {
        this.backupTask = backupTask;
        startTime = System.currentTimeMillis();
    }

    public void addBytes(int additionalBytes) {
        bytesSinceUpdate += additionalBytes;
        totalBytes += additionalBytes;
        reportProgress();
    }
    
    private void reportProgress(){
        long now = System.currentTimeMillis();
        // lastUpdateTime starts at 0, so the first addBytes call always reports. Later calls
        // report only once more than UPDATE_INTERVAL has passed since the previous report, and in
        // between the bytes keep adding up in bytesSinceUpdate.
        if( now > lastUpdateTime + Durations.Units.Interval.UPDATE_INTERVAL.toMillis()){
            lastUpdateTime = now;
            backupTask.dispatchEvent(BackupEvent.processingFile(backupTask.getBackupEvent(), 
                    bytesSinceUpdate, 
                    ((double)totalBytes)/Math.max(1, now - startTime)));
            bytesSinceUpdate = 0;
        }
    }
    
    public boolean isCancelled(){
        return backupTask.isCancelled();
    }
    
}
