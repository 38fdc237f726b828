package iris.common.exception;

/**
 * Download failure that ErrorCodes reports as code -56.
 */
public class Error56Exception extends RuntimeException {
    public Error56Exception(String message) {
        super(message);
    }
}
