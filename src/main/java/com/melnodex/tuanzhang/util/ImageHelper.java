/*
 * Static image utilities that act on byte arrays, bitmaps and file paths: decoding with
 * power-of-two subsampling, EXIF rotation, scaling plus centered cropping to a ratio, JPEG
 * compression either by a default routine or by a search over quality toward a byte limit, and
 * writing bytes into the app cache directory. The methods do not call each other in a fixed order.
 * Callers chain them, for example decodeSampledBitmap, then correctOrientation, then
 * compressBitmapToSize. cropImage and compressImage decode raw bytes themselves and hand the
 * result to compression.
 */
package com.melnodex.tuanzhang.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.melnodex.tuanzhang.entity.upload.CropInfo;
import com.valdanor.merchant.util.BitmapUtils;
import com.valdanor.logger.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ImageHelper {

    private static final String TAG = "ImageHelper";

    private static final int MAX_COMPRESS_COUNT = 10;

    private static final int BIG_PICTURE = 1280; //大图的大小

    private static HashMap<String,String> cache = new HashMap<>();
    /**
     * 压缩
     */
    public static byte[] compressImage(Context context, byte[] data, boolean hasSizeLimit, int limitMaxSize) {
        // Decodes the bytes and compresses either toward limitMaxSize with compressBitmapToSize or
        // with the default BitmapUtils routine. A null context or null data returns null; context
        // is otherwise unused. Bytes that fail to decode give a null bitmap, which the
        // size-limited path turns into null.
        byte[] result = null;
        Logger2.debug(TAG, "compressQuality startTime : %s", System.currentTimeMillis());
        if (context == null || data == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (hasSizeLimit) {
            result = ImageHelper.compressBitmapToSize(bitmap, limitMaxSize);
        } else {
            result = BitmapUtils.compressBitmap(bitmap);
        }
        Logger2.debug(TAG, "compressQuality endTime : %s", System.currentTimeMillis());
        return result;
    }

    /**
     * 将图片数据保存到cache中
     */
    public static String saveImageToCache(Context context, byte[] data, String sourcePath) {
        // Writes the data under the app cache directory, using only the file name part of
        // sourcePath, so a later save with the same name replaces the earlier file. A null
        // context, null data or empty path returns null. Write errors are logged and the path is
        // still returned.
        if (context == null || data == null || TextUtils.isEmpty(sourcePath)) {
            return null;
        }
        String fileName = new File(sourcePath).getName();
        String desPath = context.getCacheDir() + File.separator + fileName;
        try {
            ImageHelper.writeBytesToFile(data, desPath);
        } catch (IOException e) {
            Logger2.info(TAG, "copyImage error", e);
        }
        Logger2.info(TAG, "desPath = %s", desPath);
        return desPath;
    }

    /**
     * Creates the file when absent, then writes the whole array, replacing any old content. An
     * exception while opening or writing returns false; an IOException from createNewFile or from
     * the close in finally is thrown to the caller.
     */
    public static boolean writeBytesToFile(byte[] bytes, String path) throws IOException {
        // 判断文件是否存在，如果不存在则创建文件
        File myCaptureFile = new File(path);
        if (!myCaptureFile.exists()) {
            myCaptureFile.createNewFile();
        }
        FileOutputStream fos = null;
        File file = null;
        try {
            file = new File(path);
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        return true;
    }


    /**
     * 压缩图片到指定大小
     */
    public static byte[] compressBitmapToSize(Bitmap bitmap, long maxSize) {
        // Searches JPEG quality by halving the range [startQuality, endQuality]. A result over
        // maxSize lowers endQuality; a result under 90% of maxSize is kept if it is the largest so
        // far and raises startQuality; anything in between is accepted at once. Example with
        // maxSize 100 KB: quality 50 gives 150 KB, so endQuality becomes 50; quality 25 gives 60
        // KB, which is kept and startQuality becomes 25; quality 37 gives 95 KB and is returned.
        // The bitmap is recycled only when the loop runs, not on the early return below.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // A full-quality encode already under the limit is returned at once.
        if (baos.toByteArray().length < maxSize) {
            return baos.toByteArray();
        }

        byte[] result = null;
        Logger2.info(TAG, "initSize = %s", baos.toByteArray().length);

        // 最后一次压缩时的质量(质量越高, 图片越大; 质量越低, 图片越小)
        int endQuality = 100;
        int startQuality = 0;

        // 循环次数, 确保只有MAX_COMPRESS_COUNT次压缩
        for (int i = 0; i < MAX_COMPRESS_COUNT; i++) {
            // 最后一次压缩时期望的质量, 压缩过程是不断提高压缩质量, 压缩到最接近maxSize时特征(后一次压缩质量大于前一次但仍然小于maxSize)
            int targetQuality = (startQuality + endQuality) / 2;

            // 压缩率已经接近于0(毕竟质量不能小于0), 跳出循环
            if (targetQuality == 0) {
                // 没有符合条件的结果时, 取最后一次压缩的结果
                if (result == null) {
                    result = baos.toByteArray();
                }
                break;
            }

            // 清空输出流
            baos.reset();
            // 按质量压缩
            bitmap.compress(Bitmap.CompressFormat.JPEG, targetQuality, baos);

            Logger2.info(TAG, "after compress size = %s", baos.toByteArray().length);

            // 如果压缩结果大于maxSize, 提高压缩质量, 减小期望期望压缩质量，重新压缩
            if (baos.toByteArray().length > maxSize) {
                endQuality = targetQuality;
            } else if (baos.toByteArray().length < maxSize * 0.9) {
                // 如果压缩结果小于maxSize的90%, 也需要重新压缩, 并且增大期望压缩质量

                if (result == null) {
                    result = baos.toByteArray();
                }

                if (result.length < baos.toByteArray().length) {
                    result = baos.toByteArray();
                }
                startQuality = targetQuality;

            } else {
                // 除此之外, 压缩结果符合预期, 结束循环
                result = baos.toByteArray();
                break;
            }

            // 最后一次压缩仍没有结果时, 取本次压缩的结果
            if (i == MAX_COMPRESS_COUNT - 1 && result == null) {
                result = baos.toByteArray();
            }

            Logger2.info(TAG,"compressImgBySize, startQuality : %s", startQuality);
            Logger2.info(TAG,"compressImgBySize, endQuality : %s", endQuality);
            Logger2.info(TAG,"compressImgBySize, targetQuality : %s", targetQuality);
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        Logger2.info(TAG, "result size = %s", result.length);

        return result;
    }

    /**
     * 获取采样后图片
     */
    public static Bitmap decodeSampledBitmap(String sourcePath) {
        // Uses 1280 for both bounds.
        return decodeSampledBitmap(sourcePath, BIG_PICTURE, BIG_PICTURE);
    }

    /**
     * 获取采样后图片
     */
    public static Bitmap decodeSampledBitmap(String sourcePath, int reqWidth, int reqHeight) {
        // A first decode with inJustDecodeBounds reads only the dimensions. Subsampling applies
        // only when both sides exceed the request. inSampleSize doubles while half of each side,
        // divided by it, still reaches the request, so each decoded side stays at or above the
        // requested one. Example: 4000x3000 against 1280x1280 gives halves 2000 and 1500; at 1
        // both pass, so the size becomes 2; 750 fails, so it decodes at 2, about 2000x1500.
        Bitmap result = null;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, options);

        options.inJustDecodeBounds = false;

        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;

        Logger2.debug(TAG,"before bitmap Width :=" + bitmapWidth + "bitmap Height :=" + bitmapHeight);

        if (bitmapWidth > reqWidth && bitmapHeight > reqHeight) {
            int heightRatio = bitmapHeight / 2;
            int widthRatio = bitmapWidth / 2;

            int inSampleSize = 1;
            while (heightRatio / inSampleSize >= reqHeight && widthRatio / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }

            options.inSampleSize = inSampleSize;
            result = BitmapFactory.decodeFile(sourcePath, options);
        } else {
            result = BitmapFactory.decodeFile(sourcePath);
        }
        if (result != null) {
            Logger2.info(TAG, "getSampledImage, result width = %s, height = %s", result.getWidth(), result.getHeight());
        }
        return result;
    }
    /**
     * The target ratio comes from the mode. For "aspect_ratio" it is the given ratio, for
     * "fixed_dimension" it is width over height, and for other modes it stays 1. Missing fields
     * for the chosen mode return null. The image is first scaled to cover the crop size when both
     * sides are set, then a centered region of the ratio is cut and compressed. Example: 2000x1000
     * fixed to 500x500 scales to 1000x500; it is wider than 1, so the height of 500 gives a width
     * of 500, startX 250, startY 0.
     */
    public static byte[] cropImage(byte[] data, CropInfo cropInfo) {
        if (cropInfo == null || cropInfo.getMode() == null || data == null) {
            return null;
        }
        float ratio = 1;
        if ("aspect_ratio".equals(cropInfo.getMode())) {
            if (cropInfo.getRatio() == null) {
                return null;
            }
            ratio = cropInfo.getRatio();
        } else if ("fixed_dimension".equals(cropInfo.getMode())) {
            if (cropInfo.getWidth() == null || cropInfo.getHeight() == null) {
                return null;
            }
            ratio = (float) cropInfo.getWidth() / (float) cropInfo.getHeight();
        }
        Bitmap sourceBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        int cropWidth = cropInfo.getWidth() != null ? cropInfo.getWidth() : 0;
        int cropHeight = cropInfo.getHeight() != null ? cropInfo.getHeight() : 0;
        sourceBitmap = scaleBitmap(sourceBitmap, cropWidth, cropHeight);
        // 裁剪
        if (sourceBitmap == null){
            return null;
        }

        //原图长宽
        float width = sourceBitmap.getWidth();
        float height = sourceBitmap.getHeight();

        //裁剪长宽
        float targetWidth;
        float targetHeight;
        //想要裁图时，按照图片压缩的方式裁
        if (width / height > ratio) {
            //宽图，根据高来裁剪
            //若裁剪高度大于原图高，则取原图高，否则取裁剪高
            if (cropHeight != 0 && cropHeight < height) {
                targetHeight = cropHeight;
            } else {
                targetHeight = height;
            }
            targetWidth = ratio * targetHeight;
        } else {
            if (cropWidth != 0 && cropWidth < width) {
                targetWidth = cropWidth;
            } else {
                targetWidth = width;
            }
            targetHeight = targetWidth / ratio;
        }

        int startX = (int) ((width - targetWidth) / 2F);
        int startY = (int) ((height - targetHeight) / 2F);

        // Clamps the origin so the crop rectangle does not start outside the bitmap.
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }

        Bitmap compress = null;
        compress = Bitmap.createBitmap(sourceBitmap, startX, startY, (int) targetWidth, (int) targetHeight);
        if (compress != null) {
            Logger2.info(TAG, "cropImage, result width = %s, height = %s", compress.getWidth(), compress.getHeight());
        }
        return BitmapUtils.compressBitmap(compress);
    }

    /**
     * 将图片缩放到指定大小
     */
    private static Bitmap scaleBitmap(Bitmap sourceBitmap, int width, int height) {
        // Uses the larger of the two axis scales, so the result covers both requested sides and
        // one side may exceed its target; cropImage trims that excess. A zero width or height
        // returns the source unscaled.
        if (sourceBitmap == null) {
            return null;
        }
        if (width == 0 || height == 0) {
            return sourceBitmap;
        }
        float sourceWidth = sourceBitmap.getWidth();
        float sourceHeight = sourceBitmap.getHeight();


        float scale = Math.max(height / sourceHeight, width / sourceWidth);
        Matrix matrix = new Matrix();
        // 缩放成指定大小
        matrix.postScale(scale, scale);
        // 计算图从指定的位置开始
        sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, (int) sourceWidth, (int) sourceHeight, matrix, true);
        return sourceBitmap;
    }

    /**
     * 纠正图片角度
     */
    public static Bitmap correctOrientation(String path, Bitmap bitmap) {
        // Only the 90, 180 and 270 rotation tags are applied; other orientation values, including
        // mirrored ones, return the bitmap unchanged.
        if(bitmap==null) {
            return bitmap;
        }
        int orientation = readExifOrientation(path);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return ImageHelper.rotateBitmap(bitmap,90f);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return ImageHelper.rotateBitmap(bitmap,180f);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return ImageHelper.rotateBitmap(bitmap,270f);
        }
        return bitmap;
    }

    /**
     * 将bitmap顺时针旋转指定角度
     */
    private static Bitmap rotateBitmap(Bitmap bitmap,Float angle) {

        // When filtering is on, createBitmap with a rotation matrix returns a new bitmap whose
        // width and height are swapped for 90 and 270 degrees.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    /**
     * An unreadable file is treated as normal orientation, so no rotation is applied.
     */
    private static int readExifOrientation(String imagePath) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            Logger2.info(TAG, "getExifInfo ", e);
            return ExifInterface.ORIENTATION_NORMAL;
        }
        return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }
}
