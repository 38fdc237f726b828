/*
 * Reports only whether uploadVideo succeeded, with no error detail.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

public interface ResultCallback {

    void onResult(boolean success);
}
