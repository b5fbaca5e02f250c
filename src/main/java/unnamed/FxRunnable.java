package unnamed;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps work queued on the JavaFX thread, so that an exception in it is logged rather than lost
 * in the toolkit's handler.
 */
public class FxRunnable implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(FxRunnable.class);

    private final Runnable body;

    public FxRunnable(Runnable body) {
        this.body = body;
    }

    @Override
    public void run() {
        try {
            body.run();
        } catch (RuntimeException ex) {
            LOGGER.error("UI task failed", ex);
        }
    }
}
