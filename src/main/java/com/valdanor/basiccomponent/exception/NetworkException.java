/*
 * IOException subtype that carries only a caller-supplied message, with no cause.
 */
package com.valdanor.basiccomponent.exception;

import java.io.IOException;

public class NetworkException extends IOException {
    public NetworkException(String message) {
        super(message);
    }
}
