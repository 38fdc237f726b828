package com.valdanor.basiccomponent.titan.api.exception;

/**
 * Why a long-link API call could not be started.
 */
public class TitanApiException extends Exception {
    public TitanApiException(String message) {
        super(message);
    }

    public TitanApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
