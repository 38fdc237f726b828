package com.valdanor.pinduoduo.net.exception;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

/**
 * Error codes of failed network requests: an HTTP error status keeps its status, every other
 * failure is UNKNOWN_ERROR_CODE.
 */
public class ExceptionUtils {
    public static final int UNKNOWN_ERROR_CODE = -1;

    /**
     * The failure inside the wrappers a call adds (execution, reflection, unchecked wrapping).
     */
    public static Exception unwrap(Exception exception) {
        Exception current = exception;
        while (current != null && current.getCause() instanceof Exception
                && (current instanceof ExecutionException || current instanceof InvocationTargetException
                || current.getClass() == RuntimeException.class)) {
            current = (Exception) current.getCause();
        }
        return current;
    }

    public static int getErrorCode(Exception exception) {
        if (exception instanceof HttpStatusException) {
            return ((HttpStatusException) exception).getCode();
        }
        return UNKNOWN_ERROR_CODE;
    }
}
