/*
 * IOException subtype that carries only a caller-supplied message, with no cause.
 */
package com.valdanor.basiccomponent.exception;

import java.io.IOException;

public class ParseException extends IOException {
    public ParseException(String msg) {
        super(msg);
    }
}
