package unnamed;

/**
 * Hears the progress of a long byte transfer (encryption, upload) and tells it when to stop.
 */
public interface ByteProgressListener {

    /**
     * Called after each block with the number of bytes just processed.
     *
     * @param additionalBytes the bytes processed since the previous call
     */
    void addBytes(int additionalBytes);

    /**
     * Polled between blocks; the transfer stops once it returns true.
     *
     * @return true if the transfer should stop
     */
    boolean isCancelled();
}
