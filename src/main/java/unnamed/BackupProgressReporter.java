package unnamed;

/**
 * No-op progress reporter that only forwards cancellation of the backup task.
 *
 */
public class BackupProgressReporter implements ByteProgressListener {

    private final BackupTask backupTask;
    
    
    public BackupProgressReporter(BackupTask backupTask) {
        this.backupTask = backupTask;        
    }

    /**
     * Byte counts are ignored; only cancellation reaches the backup task.
     */
    public void addBytes(int additionalBytes) {
    }

    public boolean isCancelled() {
        return backupTask.isCancelled();
    }

}
