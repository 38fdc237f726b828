package com.valdanor.basiccomponent.titan.api.exception;

/**
 * A long-link API call that could not be made; TitanUtil maps it to its error code.
 */
public class TitanServiceNotReadyException extends TitanApiException {
    public TitanServiceNotReadyException(String message) {
        super(message);
    }
}
