package unnamed;

/**
 * Thrown from inside a scan's loops and queued database work once the scan has been cancelled.
 * Unchecked, so it passes through the lambdas and database actions that run that work.
 */
public class ScanCanceledException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ScanCanceledException() {
        super("Scan canceled");
    }
}
