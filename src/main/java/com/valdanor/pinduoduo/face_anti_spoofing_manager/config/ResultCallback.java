/*
 * Receives a check's outcome: an error with a recoverable flag, or a success.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.config;

public interface ResultCallback {

    void onError(int code, String message, boolean recoverable);

    void onSuccess(int code, String result);
}
