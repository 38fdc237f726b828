/*
 * Groups static camera helpers: a process-wide cache of supported size lists, size selection by
 * aspect ratio, screen size queries, camera id lookup, HEVC encoder detection, NV21 cropping and
 * preview crop geometry. chooseBestSize calls findClosestSize repeatedly with a widening aspect
 * tolerance, and calculatePreviewCrop returns its result as a CropRect. The size lists and the
 * tall-screen flag are static state shared by every caller in the process. The remaining helpers
 * depend only on their arguments and the current device.
 */
package com.valdanor.pdd_av_foundation.androidcamera.util;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.MediaCodecHelper;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.util.HashMap;
import java.util.List;

public class CameraUtils {

    /**
     * Crop rectangle in preview pixels: left and top give the offset of the upper-left corner, and
     * width and height give its size.
     */
    public static class CropRect {
        public int left = 0;
        public int top = 0;
        public int width = 0;
        public int height = 0;
        public CropRect(int l, int t, int w, int h) {
            left = l;
            top = t;
            width = w;
            height = h;
        }
    }

    private static HashMap<String, Long> lastTimestamps = new HashMap<>();

    /**
     * Each list is stored by reference exactly as handed in. It stays null until its setter runs,
     * so readers must handle null.
     */
    public static List<Resolution> previewSizes = null;
    public static List<Resolution> videoSizes = null;
    public static List<Resolution> pictureSizes = null;
    public static List<Resolution> thumbnailSizes = null;
    public static List<Resolution> fullScreenSizes = null;

    public static List<Resolution> recordSizes = null;
    public static List<Resolution> liveSizes = null;
    public static List<Resolution> snapshotSizes = null;

    /**
     * Cache for isTallScreen: once tallScreenChecked is true, tallScreen is returned without
     * querying the display again.
     */
    private static volatile boolean tallScreen = false;
    private static volatile boolean tallScreenChecked = false;

    /**
     * The synchronized accessors all lock on the CameraUtils class, so a list set on one thread is
     * visible to a getter called on another.
     */
    public synchronized static void setPreviewSizes(List<Resolution> sizes) {
        previewSizes = sizes;
    }

    public synchronized static void setVideoSizes(List<Resolution> sizes) {
        videoSizes = sizes;
    }

    public synchronized static void setPictureSizes(List<Resolution> sizes) {
        pictureSizes = sizes;
    }

    public synchronized static void setThumbnailSizes(List<Resolution> sizes) {
        thumbnailSizes = sizes;
    }

    public synchronized static void setFullScreenSizes(List<Resolution> sizes) {
        fullScreenSizes = sizes;
    }

    public synchronized static void setRecordSizes(List<Resolution> sizes) {
        recordSizes = sizes;
    }

    public synchronized static void setLiveSizes(List<Resolution> sizes) {
        liveSizes = sizes;
    }

    public synchronized static void setSnapshotSizes(List<Resolution> sizes) {
        snapshotSizes = sizes;
    }

    public synchronized static List<Resolution> getPreviewSizes() {
        return previewSizes;
    }

    public synchronized static List<Resolution> getVideoSizes() {
        return videoSizes;
    }

    public synchronized static List<Resolution> getPictureSizes() {
        return pictureSizes;
    }

    public synchronized static List<Resolution> getThumbnailSizes() {
        return thumbnailSizes;
    }

    /**
     * 从尺寸列表里选择尺寸：逐步放宽宽高比容差，选出宽高比满足条件且最接近希望尺寸的一个。
     */
    public static Resolution chooseBestSize(List<Resolution> sizes, Resolution desiredSize,
                                            Resolution previewSize) {
        // Aspect ratio of the preview as width over height. findClosestSize compares it with each
        // candidate's short side divided by its long side.
        float targetScale = previewSize.getWidth() * 1.0f / previewSize.getHeight() * 1.0f;
        // Tolerances are tried from tightest to loosest, and the first pass that finds any size
        // wins. A size within 0.05 of the ratio therefore beats a closer-sized one that is only
        // within 0.12.
        float[] scalesToTry = {0.05f, 0.12f, 0.15f, 0.2f, 0.5f};
        Resolution result = null;
        for (float scale : scalesToTry) {
            Resolution r = findClosestSize(scale, sizes, targetScale, desiredSize, true);
            if (r != null) {
                result = r;
                break;
            }
        }
        // If even the 0.5 pass finds nothing under the both-sides rule, one more 0.5 pass drops
        // that rule and takes the last size within tolerance. The result stays null only when no
        // size is within 0.5 of the ratio.
        if (result == null) {
            result = findClosestSize(0.5f, sizes, targetScale, desiredSize,  false);
        }
        return result;
    }

    /**
     * Compares sizes regardless of orientation: each candidate's short side is measured against
     * desiredSize.getWidth() and its long side against desiredSize.getHeight(). With needBothSame,
     * a candidate replaces the result only if neither distance exceeds that of the last accepted
     * size; without it, every size within tolerance replaces it, so list order decides. Example:
     * desired 720x1280, target 0.5625, tolerance 0.05, sizes 1920x1080, 1280x720, 640x480.
     * 1920x1080 is taken (distances 360 and 640), 1280x720 replaces it (0 and 0), and 640x480 is
     * rejected because 0.75 is 0.1875 off.
     */
    public static Resolution findClosestSize(float maxScaleDiff, List<Resolution> sizes,
                                             float targetScale, Resolution desiredSize,
                                             boolean needBothSame) {
        Resolution result = null;
        float lastDiscard = Float.MAX_VALUE;
        float lastHeightDiscard = Float.MAX_VALUE;
        for (Resolution size : sizes) {
            // Null entries in the list are skipped.
            if (size != null) {
                float max = Math.max(size.getHeight(), size.getWidth());
                float min = Math.min(size.getHeight(), size.getWidth());
                float scale = min / max;
                float discard = Math.abs(min - desiredSize.getWidth());
                float heightDiscard = Math.abs(max - desiredSize.getHeight());
                boolean isFoundSize = !needBothSame || (discard <= lastDiscard && heightDiscard <= lastHeightDiscard);
                if (Math.abs(scale - targetScale) < maxScaleDiff && isFoundSize) {
                    // A size with the same two sides as the current result, in either orientation,
                    // is skipped, so the earlier entry is kept.
                    if (result != null && Math.min(size.getWidth(), size.getHeight()) == Math.min(result.getWidth(), result.getHeight())
                            && Math.max(size.getWidth(), size.getHeight()) == Math.max(result.getWidth(), result.getHeight())) {
                        Logger2.debug("CameraUtils", "ignore size:%d*%d", size.getHeight(), size.getWidth());
                        continue;
                    }

                    // The accepted size's distances become the limit that later candidates must
                    // not exceed when needBothSame is set.
                    lastDiscard = Math.abs(min - desiredSize.getWidth());
                    lastHeightDiscard = Math.abs(max - desiredSize.getHeight());
                    result = size;
                }

                Logger2.debug("CameraUtils", "retrieveCameraParams" + size);
            }
        }

        return result;
    }

    /**
     * 获取屏幕尺寸
     */
    public static Resolution getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Resolution(dm.widthPixels, dm.heightPixels);
    }

    /**
     * 获取屏幕真实尺寸
     */
    public static Resolution getRealScreenSize(Context context) {
        // Display.getRealSize is used only when the screen was classed as tall and the API level
        // is 21 or higher. Every other case, including a null WindowManager, falls back to the
        // DisplayMetrics size.
        if (isTallScreen(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WindowManager windowManager = (WindowManager) SensitiveApiGuard.getSystemService(context, Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                Point point = new Point();
                display.getRealSize(point);
                return new Resolution(point.x, point.y);
            }
        }
        return getScreenSize(context);
    }

    /**
     * The first call decides for the whole process, and later calls return the cached flag
     * whatever context they pass. The long side divided by the short side must reach 1.97: a
     * 1080x2340 panel gives 2.17 and is tall, while 1080x1920 gives 1.78 and is not. Below API 21
     * the answer is false.
     */
    private static boolean isTallScreen(Context context) {
        if(tallScreenChecked){
            return tallScreen;
        }
        // The checked flag is set before the display is queried, so a null WindowManager also
        // leaves false cached for good.
        tallScreenChecked = true;
        tallScreen = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return tallScreen;
        }
        WindowManager windowManager = (WindowManager) SensitiveApiGuard.getSystemService(context, Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            float ratio;
            if (point.x < point.y) {
                ratio = point.y / (float) point.x;
            } else {
                ratio = point.x / (float) point.y;
            }
            if (ratio >= 1.97f) {
                tallScreen = true;
            }
        }
        return tallScreen;
    }

    /**
     * Choose Camera id by the lens facing(front or back)
     */
    public static String chooseCameraId(CameraManager cameraManager, int facing) throws Exception {
        Logger2.info("CameraUtils", "chooseCameraId");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }

        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            if (cameraIds.length == 0) { // No cameras
                return null;
            }

            if (facing == 0) {
                facing = CameraCharacteristics.LENS_FACING_BACK;
            } else {
                facing = CameraCharacteristics.LENS_FACING_FRONT;
            }

            String id = null;
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.
                        getCameraCharacteristics(cameraId);
                Integer facingValue = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that reports no LENS_FACING never matches, but it can still be returned
                // through the first-id fallback.
                if (facingValue != null) {
                    if (facing == facingValue) {
                        id = cameraId;
                        break;
                    }
                }
            }

            if (id == null) { // 没有对应朝向的摄像头时取第一个
                id = cameraIds[0];
            }

            return id;
        } catch (Exception e) {
            Logger2.error("CameraUtils", "chooseCameraId fail exception: " + Log.getStackTraceString(e));
        } catch (Error e) {
            Logger2.error("CameraUtils", "chooseCameraId fail error: " + Log.getStackTraceString(e));
        }

        return null;
    }

    /**
     * 判断本机是否支持HEVC.
     */
    public static boolean supportsHevc() {
        // Any non-null encoder info for the video/hevc MIME type counts as support. No encoding is
        // attempted.
        if (MediaCodecHelper.findEncoderInfo("video/hevc") == null) {
            Logger2.warn("CameraUtils", "supportUseHevc false ,machine not support");
            return false;
        }

        Logger2.info("CameraUtils", "supportUseHevc true");
        return true;
    }

    /**
     * 裁剪YUV图片(NV21)
     * @param src 原图片数据
     * @param srcWidth 原图片宽度
     * @param srcHeight 原图片高度
     * @param targetLeft 目标图片区域的左边界
     * @param targetTop 目标图片区域的上边届
     * @param targetWidth 目标图片宽度
     * @param targetHeight 目标图片高度
     * @return 目标图片数据
     */
    public static byte[] cropNv21(byte[] src, int srcWidth, int srcHeight, int targetLeft, int targetTop, int targetWidth, int targetHeight) {
        SystemClock.elapsedRealtime();


        // Bounds are checked before the values are rounded. Rounding down only shrinks the area,
        // so the rounded rectangle stays inside the checked one.
        if (targetLeft > srcWidth || targetTop > srcHeight
                || targetLeft + targetWidth > srcWidth
                || targetTop + targetHeight > srcHeight) {
            return null;
        }

        //targetLeft, targetTop, targetWidth, targetHeight必须是4的倍数
        targetLeft = targetLeft / 4 * 4;
        targetTop = targetTop / 4 * 4;
        targetWidth = targetWidth / 4 * 4;
        targetHeight = targetHeight / 4 * 4;

        // Rounding toward zero to a multiple of 4 keeps left and top even, so each copied chroma
        // row starts on a V/U byte pair, and the even height gives a whole number of chroma rows.
        // Example: left 10, top 6, width 101, height 50 become 8, 4, 100 and 48, giving an output
        // of 100*48*3/2 = 7200 bytes.
        byte[] retData = new byte[targetWidth * targetHeight * 3 / 2];
        //复制亮度数据
        int start = 0;
        // Each luma row takes targetWidth bytes from offset y * srcWidth + targetLeft in the
        // full-width Y plane and packs them contiguously into the output.
        for (int y = targetTop; y < targetTop + targetHeight; y++) {
            System.arraycopy(src, y * srcWidth + targetLeft, retData, start, targetWidth);//y坐标
            start += targetWidth;
        }


        final int UV_START = targetHeight * targetWidth;
        //a nv21 frame size = width * height * 3 / 2
        //复制uv数据
        final int uStart = srcWidth * srcHeight + targetLeft;
        // start is shifted back by targetTop/2 rows, so start + y/2 * targetWidth lands on the
        // first output chroma row when y equals targetTop.
        start = UV_START - targetTop / 2 * targetWidth;
        // NV21 has one interleaved VU row for every two luma rows, so only even y values copy,
        // each taking source chroma row y/2 from after the srcWidth*srcHeight Y plane. With top 4
        // and height 48, rows y = 4, 6, ..., 50 copy 24 chroma rows of 100 bytes each.
        for (int y = targetTop; y < targetTop + targetHeight; y++) {
            if (y % 2 == 0) {
                System.arraycopy(src, y / 2 * srcWidth + uStart, retData, start + y / 2 * targetWidth, targetWidth);
            }
        }

        return retData;
    }

    /**
     * 计算preview裁剪出来的矩形
     */
    public static CropRect calculatePreviewCrop(int oritentation, int previewWidth,
                                                int previewHeight, int finalWidth, int finalHeight) {
        // For 90 or 270 degrees, the final width and height are swapped before they are compared
        // with the preview. If the preview is larger than the final size on both sides, the crop
        // is exactly that size; otherwise it is the largest rectangle with the final aspect ratio
        // that fits in the preview. Example: orientation 90, preview 1280x720, final 720x1280.
        // Since 1280 is not greater than 1280, ratio 0.5625 gives a 1280x720 view cropped at 0,0.
        int viewHeight = 0;
        int viewWidth = 0;
        if (oritentation == 90 || oritentation == 270) {
            if (previewWidth > finalHeight && previewHeight > finalWidth) {
                viewHeight = finalWidth;
                viewWidth = finalHeight;
            } else {
                float ratio = (float) finalWidth / finalHeight;
                // If the full preview width fits inside the preview height at this ratio, the
                // width is kept and the height is derived from it; otherwise the height is kept
                // and the width is derived.
                if ((int) (previewHeight * 1.0f / ratio) >= previewWidth) {
                    viewHeight = (int) (previewWidth * ratio);
                    viewWidth = previewWidth;
                } else {
                    viewWidth = (int) (previewHeight * (1.0f / ratio));
                    viewHeight = previewHeight;
                }
            }
        } else {
            if (previewWidth > finalWidth && previewHeight > finalHeight) {
                viewHeight = finalHeight;
                viewWidth = finalWidth;
            } else {
                float ratio = (float) finalHeight / finalWidth;
                if ((int) (previewHeight * 1.0f / ratio) >= previewWidth) {
                    viewHeight = (int) (previewWidth * ratio);
                    viewWidth = previewWidth;
                } else {
                    viewWidth = (int) (previewHeight * (1.0f / ratio));
                    viewHeight = previewHeight;
                }
            }
        }

        //预览宽高需要是4的倍数
        if (viewHeight % 4 != 0) {
            // Remainders 1 and 3 snap to the nearest multiple of 4, and remainder 2 rounds up: 721
            // becomes 720, 723 becomes 724 and 722 becomes 724.
            if ((viewHeight + 1) % 4 == 0) {
                ++viewHeight;
            } else if ((viewHeight - 1)%4 == 0) {
                --viewHeight;
            } else if ((viewHeight + 2)%4 == 0) {
                viewHeight += 2;
            } else if ((viewHeight - 2)%4 == 0) {
                viewHeight -= 2;
            }
        }

        // The width is snapped to a multiple of 4 by the same rules as the height.
        if (viewWidth % 4 != 0) {
            if ((viewWidth + 1)%4 == 0) {
                ++viewWidth;
            } else if ((viewWidth - 1)%4 == 0) {
                --viewWidth;
            } else if ((viewWidth + 2)%4 == 0) {
                viewWidth += 2;
            } else if ((viewWidth - 2)%4 == 0) {
                viewWidth -= 2;
            }
        }

        // The crop is centred. Integer division leaves an odd leftover pixel on the right or
        // bottom side.
        int clipLeft = (previewWidth - viewWidth) / 2;
        int clipTop = (previewHeight - viewHeight) / 2;
        return new CropRect(clipLeft, clipTop, viewWidth, viewHeight);
    }

    /**
     * Logs and returns 0 for a null context; otherwise returns the DisplayMetrics width, the same
     * source that getScreenSize uses.
     */
    public static int getDisplayWidth(Context context) {
        if (context == null) {
            Logger2.error("CameraUtils", "getDisplayWidth");
            return 0;
        }
        return getDisplayMetrics4(context).widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        if (context == null) {
            Logger2.error("CameraUtils", "getDisplayHeight");
            return 0;
        }
        return getDisplayMetrics4(context).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics4(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Null or empty strings, and anything Integer.parseInt rejects (such as " 12", "12a" or a
     * value beyond the int range), return defaultValue. A parse failure is logged at debug level.
     */
    public static int parseIntOrDefault(String str, int defaultValue) {
        if (!TextUtils.isEmpty(str)) {
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException e) {
                Logger2.debug("NumberUtils", e);
            }
        }
        return defaultValue;
    }

    /**
     * Scans linearly and returns true on the first match; a null array contains nothing.
     */
    public static boolean containsValue(int[] array, int value) {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return true;
            }
        }
        return false;
    }

}
