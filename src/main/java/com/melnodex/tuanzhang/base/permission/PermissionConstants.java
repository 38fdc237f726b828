package com.melnodex.tuanzhang.base.permission;

import android.Manifest;

/**
 * The permission groups the JS APIs ask for before touching the album, the camera or the
 * microphone.
 */
public final class PermissionConstants {
    private PermissionConstants() {
    }

    /** Reading and writing the shared album. */
    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The same album permissions, as the video saver names them. */
    public static final String[] PERMISSIONS = storagePermissions;

    public static final String[] CAMERA = {Manifest.permission.CAMERA};

    public static final String[] RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};
}
