package unnamed;

/**
 * A check run before a navigation component switches the view.
 */
@FunctionalInterface
public interface ActionCallback {

    /**
     * @return false to stop the navigation, true to let it go on
     */
    boolean execute();
}
