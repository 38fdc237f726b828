package iris.common.exception;

/**
 * Download failure that ErrorCodes reports as code -55.
 */
public class Error55Exception extends RuntimeException {
    public Error55Exception(String message) {
        super(message);
    }
}
