package iris.common.exception;

/**
 * Download failure that ErrorCodes reports as code -52.
 */
public class Error52Exception extends RuntimeException {
    public Error52Exception(String message) {
        super(message);
    }
}
