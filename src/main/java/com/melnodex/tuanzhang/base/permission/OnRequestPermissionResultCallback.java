/*
 * Receives the outcome of a permission request: the request code, whether every permission was
 * granted, and a hard-reject flag.
 */
package com.melnodex.tuanzhang.base.permission;

public interface OnRequestPermissionResultCallback {
    void onRequestPermissionResult(int requestCode, boolean isAllGranted, boolean hasHardReject);
}
