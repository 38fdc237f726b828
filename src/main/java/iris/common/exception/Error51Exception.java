package iris.common.exception;

/**
 * Download failure that ErrorCodes reports as code -51.
 */
public class Error51Exception extends RuntimeException {
    public Error51Exception(String message) {
        super(message);
    }
}
