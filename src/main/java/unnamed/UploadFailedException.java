package unnamed;

/**
 * Thrown when an upload to the storage server fails in transport: the server could not be reached
 * or the connection broke. A refusal by the server is not an exception; the upload then returns
 * false.
 */
public class UploadFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public UploadFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
