/*
 * Static helpers for sharing: copying an image into a Share folder under the app root, putting
 * text on the clipboard, formatting fen as yuan, checking whether an Activity is alive,
 * compressing a bitmap toward a byte limit and counting checked items. formatFenToYuan relies on
 * trimTrailingZeros to shorten its fixed two-digit result. The methods keep no state between
 * calls.
 */
package com.melnodex.tuanzhang.share.dispatch;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.melnodex.api.LogHelper;
import com.melnodex.tuanzhang.app.AppStorage;
import com.melnodex.tuanzhang.share.bean.CheckItem;
import com.valdanor.pinduoduo.log.ExceptionLogger;
import com.valdanor.logger.Logger2;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareTools {
    /**
     * Copies into <root>/Share/<name before the first dot>.png. If a file with that name already
     * exists it is returned without copying, so "a.jpg" and "a.gif" both map to "a.png". Bytes are
     * copied unchanged whatever the source format, and null is returned only when the target file
     * cannot be created.
     */
    public static File copyImageToShareDir(File sourceFile) {
        // 拷贝文件到Share目录
        String targetFileName = "";
        String shareDirPath = AppStorage.getInstance().getRootDir();
        // 取出文件名，去掉后缀
        String[] names = sourceFile.getName().split("\\."); // 分割
        if (names.length > 0) {
            targetFileName = names[0];
        }
        // 构造拷贝目录
        File targetDir = new File(shareDirPath + File.separator + "Share");
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        // 创建nomedia隐藏文件
        File nomediaFile = new File(shareDirPath + File.separator + "Share" + File.separator + ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                Logger2.e("Tools", "return null, newCreate fail: %s", Log.getStackTraceString(e));
            }
        }
        // 创建目标图片文件
        File targetFile = new File(shareDirPath + File.separator + "Share" + File.separator + targetFileName + ".png");
        if (targetFile.exists()) {
            return targetFile;
        }
        try {
            targetFile.createNewFile();
        } catch (IOException e) {
            Logger2.e("Tools", "return null, newCreate fail: %s",  Log.getStackTraceString(e));
            return null;
        }
        // 拷贝
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            byte[] bytes = new byte[1024];
            outputStream = new FileOutputStream(targetFile);
            int length;
            while ((length = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, length);
            }
        } catch (IOException e) {
            Logger2.e("Tools", "file output fail: %s", Log.getStackTraceString(e));
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Logger2.e("Tools", "outputStream close fail: %s", Log.getStackTraceString(e));
            }
        }
        return targetFile;

    }
    /**
     * 复制文本到剪贴板
     */
    public static void copyTextToClipboard(Context context, String text) {
        // Null or empty text leaves the clipboard unchanged.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        ClipboardManager manager = (ClipboardManager) SensitiveApiGuard.getSystemService(context, "clipboard");

        ClipData clipData = ClipData.newPlainText("shareText", text);
        // Any exception while setting the clip is reported and logged, not passed back to the
        // caller.
        try {
            if (manager != null) {
                SensitiveApiGuard.setPrimaryClip(manager, clipData);
            }
        } catch (Exception e) {
            LogHelper.reportException(e);
            ExceptionLogger.log("Tools", e);
        }
    }

    /**
     * Integer division splits the value into yuan and a zero-padded two-digit remainder: 12345
     * gives "123.45", 1050 gives "10.50" and then "10.5", and 1500 gives "15.00" and then "15".
     */
    public static String formatFenToYuan(long fen) {
        long left = fen / 100;
        String right = String.format("%02d", fen % 100);
        return trimTrailingZeros(left + "." + right);
    }

    // 去掉尾部0
    public static String trimTrailingZeros(String s) {
        // Only strings with a dot after the first character are trimmed, so "100" keeps its zeros.
        // The reluctant 0+? must still reach the end anchor, so "10.500" becomes "10.5", and
        // "15.00" becomes "15." and then "15".
        if (s.indexOf(".") > 0) {
            s = s.replaceAll("0+?$", "");// 去掉多余的0
            s = s.replaceAll("[.]$", "");// 如最后一位是.则去掉
        }
        return s;
    }

    /**
     * 检测activity状态
     *
     * @return true 处于活动状态
     */
    public static boolean isContextAlive(Context context) {
        // Null counts as not alive, and any context that is not an Activity, such as the
        // Application, counts as alive.
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Activity.isDestroyed exists only from API 17, so older versions check isFinishing
            // alone.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // JELLY_BEAN_4.2以下
                return !activity.isFinishing();
            }
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Compresses as JPEG at quality 100, then 90, 80 and so on down to 0 while the output is
     * larger than size bytes, so there are at most 11 passes. If even quality 0 is too large, that
     * last output is still returned.
     */
    public static byte[] compressBitmapToSize(Bitmap bitmap, long size) {
        ByteArrayOutputStream byteArrayOuputStream = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOuputStream);
        while (quality > 0 && byteArrayOuputStream.toByteArray().length > size) {// 当压缩后的大小大于size时重新进行压缩
            // Reset drops the previous attempt, so each length check measures only the current
            // pass.
            byteArrayOuputStream.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOuputStream);
        }
        return byteArrayOuputStream.toByteArray();
    }


    /**
     * A null list counts as zero checked items.
     */
    public static int countChecked(List<CheckItem> dataList) {
        if (dataList == null) {
            return 0;
        }
        int count = 0;
        for (CheckItem item : dataList) {
            if (item.isChecked()) {
                count++;
            }
        }
        return count;
    }
}
