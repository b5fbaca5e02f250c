package unnamed;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Short waits for the polling loops, and the thread factory of the executors. The waits never
 * throw: an interrupt ends the wait early and the thread's interrupt flag is set again.
 */
public final class ThreadUtils {

    /**
     * The pause of one poll in the busy-wait loops.
     */
    private static final long BRIEF_WAIT_MILLIS = 10;

    private ThreadUtils() {
    }

    /**
     * Sleeps a few milliseconds; for loops that poll a flag set by another thread.
     */
    public static void waitBriefly() {
        sleep(BRIEF_WAIT_MILLIS);
    }

    /**
     * Gives the processor to other threads for a moment.
     */
    public static void yieldThread() {
        sleep(1);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Makes daemon threads named after the executor, numbered from 1, so that an executor that is
     * never shut down does not keep the JVM alive.
     */
    public static class NamedThreadFactory implements ThreadFactory {

        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        public NamedThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
