package unnamed;

/**
 * The Local Files panel as the console window sees it.
 */
public interface LocalFilesPanelController extends BackupPanelListener {
}
