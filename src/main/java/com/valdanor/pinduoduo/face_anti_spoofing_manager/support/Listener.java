/*
 * Receives start and stop notifications, which carry no arguments.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.support;

public interface Listener {
    void onStart();

    void onStop();
}
