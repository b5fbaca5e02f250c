package unnamed;

/**
 * The Categories panel as the console window sees it.
 */
public interface CategoriesPanelController extends BackupPanelListener {
}
