package com.valdanor.basiccomponent.titan.api.exception;

/**
 * The Titan service failed while taking a call.
 */
public class TitanServiceRemoteExeption extends TitanApiException {
    public TitanServiceRemoteExeption(String message, Throwable cause) {
        super(message, cause);
    }
}
