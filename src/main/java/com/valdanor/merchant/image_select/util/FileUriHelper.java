package com.valdanor.merchant.image_select.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.melnodex.tuanzhang.base.upgrade.TZFileProvider;

import java.io.File;

/**
 * Hands a file to another app through an intent extra: a content Uri from the app's file provider
 * (authority packageName + ".tz.fileProvider") on API 24 and later, a file Uri before.
 */
public final class FileUriHelper {
    private FileUriHelper() {
    }

    /**
     * Puts the file's Uri under key; with writable set the receiver may also write it (a camera
     * app filling EXTRA_OUTPUT).
     */
    public static Uri putFileUri(Context context, Intent intent, String key, File file, boolean writable) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = TZFileProvider.getUriForFile(context, context.getPackageName() + ".tz.fileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (writable) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(key, uri);
        return uri;
    }
}
