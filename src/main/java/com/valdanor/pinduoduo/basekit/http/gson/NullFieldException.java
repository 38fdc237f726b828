/*
 * Signals a required field left null during checked Gson parsing.
 */
package com.valdanor.pinduoduo.basekit.http.gson;

import java.io.IOException;

public class NullFieldException extends IOException {
    public NullFieldException(String msg) {
        super(msg);
    }
}
