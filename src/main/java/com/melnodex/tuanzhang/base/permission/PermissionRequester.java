/*
 * Common interface for permission requesters; the default requestPermissions does nothing, so each
 * implementer supplies its own.
 */
package com.melnodex.tuanzhang.base.permission;

public interface PermissionRequester {
    default void requestPermissions(int requestCode, OnRequestPermissionResultCallback callback, String... permissions) {
    }
}
