package com.valdanor.basiccomponent.titan.api.exception;

/**
 * A long-link API call that could not be made; TitanUtil maps it to its error code.
 */
public class TitanHasNotInitException extends TitanApiException {
    public TitanHasNotInitException(String message) {
        super(message);
    }
}
