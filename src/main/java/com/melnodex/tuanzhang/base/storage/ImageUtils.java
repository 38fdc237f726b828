package com.melnodex.tuanzhang.base.storage;

import android.content.Context;
import android.text.TextUtils;

import com.melnodex.tuanzhang.util.Md5Utils;
import com.valdanor.logger.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Saves web images into the app's album folder. Blocking: callers run it off the main thread.
 */
public final class ImageUtils {
    private static final String TAG = "ImageUtils";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private ImageUtils() {
    }

    /**
     * Downloads each url in order into the album folder and adds it to the media store. The first
     * failure returns false, keeping what was saved before; an empty or null list returns false.
     */
    public static boolean saveImagesToAlbum(Context context, List<String> imageUrls) {
        if (context == null || imageUrls == null || imageUrls.isEmpty()) {
            return false;
        }
        String dirName = AlbumRefreshUtils.getPhotoDir(context);
        if (TextUtils.isEmpty(dirName)) {
            Logger2.error(TAG, "no album folder");
            return false;
        }
        for (String url : imageUrls) {
            File imageFile = new File(dirName, Md5Utils.md5(url) + ".jpg");
            Request request = new Request.Builder().url(url).build();
            try (Response response = CLIENT.newCall(request).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Logger2.error(TAG, "download %s failed: %d", url, response.code());
                    return false;
                }
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(imageFile)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG, "save %s failed: %s", url, e);
                return false;
            }
            AlbumRefreshUtils.refreshAlbumWithInsertDB(context, imageFile.getAbsolutePath());
        }
        return true;
    }
}
