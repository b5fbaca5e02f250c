package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for a navigation component (for example the button that switches panels): holds the
 * callbacks that its owner runs before acting on it.
 *
 * @param <T> the callback type
 */
public class ComponentHolder<T> {

    private final Callbacks<T> callbacks = new Callbacks<>();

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
         * @return the registered callbacks, in registration order
         */
        public List<T> getRegistered() {
            return registered;
        }
    }
}
