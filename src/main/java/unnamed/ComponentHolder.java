package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;

/**
 * Wraps a navigation component (for example the button that switches panels) together with the
 * callbacks that its owner runs before acting on it.
 *
 * @param <T> the callback type
 */
public class ComponentHolder<T> {

    private final Node component;
    private final Callbacks<T> callbacks = new Callbacks<>();

    /**
     * @param component the navigation component
     */
    public ComponentHolder(Node component) {
        this.component = component;
    }

    public Callbacks<T> getCallbacks() {
        return callbacks;
    }

    /**
     * The callbacks registered on a component, in registration order.
     *
     * @param <T> the callback type
     */
    public static class Callbacks<T> {

        private final List<T> registered = new ArrayList<>();

        public void register(T callback) {
            registered.add(callback);
        }

        /**
         * @return the registered callbacks, in registration order (read-only)
         */
        public List<T> getRegistered() {
            return Collections.unmodifiableList(registered);
        }
    }
}
