package com.valdanor.merchant.image_select.util;

import android.os.Environment;

import com.valdanor.pinduoduo.basekit.BaseKit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Output files for edited and cropped images, in the app's pictures folder.
 */
public final class ImageFileUtils {
    private ImageFileUtils() {
    }

    public static File createImageFile() {
        File dir = BaseKit.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = BaseKit.getContext().getFilesDir();
        }
        dir.mkdirs();
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        return new File(dir, name);
    }
}
