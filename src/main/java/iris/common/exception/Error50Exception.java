package iris.common.exception;

/**
 * Download failure that ErrorCodes reports as code -50.
 */
public class Error50Exception extends RuntimeException {
    public Error50Exception(String message) {
        super(message);
    }
}
