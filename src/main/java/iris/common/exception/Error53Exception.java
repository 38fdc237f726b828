package iris.common.exception;

/**
 * Download failure that ErrorCodes reports as code -53.
 */
public class Error53Exception extends RuntimeException {
    public Error53Exception(String message) {
        super(message);
    }
}
