package unnamed;

import javafx.stage.WindowEvent;

/**
 * What the console window asks of a backup panel: refresh it when it is shown, let it confirm
 * navigation away from it, and let it confirm closing the window.
 */
public interface BackupPanelListener {

    /**
     * Reloads the panel's data and quota display; called each time the panel is shown.
     */
    void refreshQuotaDisplay();

    /**
     * Registers the panel's confirmation on a navigation component.
     *
     * @param component the component whose callbacks run before the panel is left
     */
    void registerComponent(ComponentHolder<ActionCallback> component);

    /**
     * Handles the window's close request; consumes the event to keep the window open.
     *
     * @param event the close request
     */
    void onWindowClose(WindowEvent event);
}
