package iris.common.exception;

/**
 * Download failure that ErrorCodes reports as code -54.
 */
public class Error54Exception extends RuntimeException {
    public Error54Exception(String message) {
        super(message);
    }
}
