package unnamed;

/**
 * A backup panel of the console.
 */
public interface BackupPanelListener {
}
