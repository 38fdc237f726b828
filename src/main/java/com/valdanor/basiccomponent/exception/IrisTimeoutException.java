/*
 * IOException subtype carrying only a message; onTimeout builds one for its response.
 */
package com.valdanor.basiccomponent.exception;

import java.io.IOException;

public class IrisTimeoutException extends IOException {
    public IrisTimeoutException(String message) {
        super(message);
    }
}
