package com.valdanor.basiccomponent.titan.api.exception;

/**
 * A long-link API call that could not be made; TitanUtil maps it to its error code.
 */
public class InvalidParamException extends TitanApiException {
    public InvalidParamException(String message) {
        super(message);
    }
}
