package com.valdanor.pinduoduo.net.exception;

import java.io.IOException;

/**
 * A response whose HTTP status is an error (400 and above).
 */
public class HttpStatusException extends IOException {
    private final int code;

    public HttpStatusException(int code, String message) {
        super("HTTP " + code + " " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
