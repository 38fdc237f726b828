/*
 * Reads an image's EXIF attributes into a string map, either from a file path or from an in-memory
 * byte array, and removes tags the caller lists. Both entry points build an ExifInterface and pass
 * it to readExifMap, which finds the tag names by reflection and then filters the result. Failures
 * are logged and returned as null rather than thrown.
 */
package com.valdanor.pinduoduo.common.upload.checksum;

import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理图片的EXIF信息
 */
public class ImageExifUtils {

    /**
     * 根据图片路径获取EXIF信息
     * @param imagePath 图片地址
     * @param excludeTagsList 需要移除的exif key
     * @return 图片EXIF信息
     */
    public static Map<String, String> getExifFromPath(String imagePath, List<String> excludeTagsList) {
        // Any failure while opening or reading the path, including a missing file, ends in the
        // catch below and returns null.
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);

            return readExifMap(exifInterface, excludeTagsList);
        } catch (Exception ex) {
            Logger2.info("Galerie.Upload.ImageExifUtils","imagePath fail, error:" + ex.toString());
        }

        return null;
    }

    /**
     * 根据图片byte[]获取EXIF信息
     * @param imageBytes 图片数据
     * @param excludeTagsList 需要移除的exif key
     * @return 图片EXIF信息
     */
    public static Map<String, String> getExifFromBytes(byte[] imageBytes, List<String> excludeTagsList) {
        // Below API 24 no EXIF is read and an empty map is returned. This differs from the null
        // returned when reading fails on newer versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {    // ExifInterface的InputStream构造方法支持android7.0
            InputStream exifBytesReader = null;
            try {
                exifBytesReader = new ByteArrayInputStream(imageBytes);
                ExifInterface exifInterface = new ExifInterface(exifBytesReader);

                return readExifMap(exifInterface, excludeTagsList);
            } catch (Exception ex) {
                Logger2.info("Galerie.Upload.ImageExifUtils","api over 24, imageBytes fail, error:" + ex.toString());
            } finally {
                // The stream is closed in finally whether or not reading succeeded. A failure to
                // close is only logged.
                if (exifBytesReader != null) {
                    try {
                        exifBytesReader.close();
                    } catch (Exception closeEx) {
                        Logger2.info("Galerie.Upload.ImageExifUtils","api over 24, imageBytes fail, error:" + closeEx.toString());
                    }
                }
            }
        } else {
            return new HashMap<>();
        }

        return null;
    }

    private static Map<String, String> readExifMap(ExifInterface exifInterface, List<String> excludeTagsList) {
        Map<String, String> appendExifMap = new HashMap<>();

        try {
            // Tag names are taken from the public fields of ExifInterface. For static fields, the
            // argument to Field.get is ignored. A constant that does not name an attribute present
            // in the image makes getAttribute return null, so it is skipped.
            Field[] fields = ExifInterface.class.getFields();
            int length = fields.length;
            Logger2.info("Galerie.Upload.ImageExifUtils","field length: " + length);
            // If there are no public fields, nothing can be read, and this is reported as null
            // rather than as an empty map.
            if (length == 0) {
                return null;
            }
            for (Field field : fields) {
                if (!TextUtils.isEmpty(field.getName())) {
                    String key = field.get(ExifInterface.class).toString();
                    String value = exifInterface.getAttribute(key);
                    if (value != null) {
                        appendExifMap.put(key, value);
                    }
                }
            }
            Logger2.info("Galerie.Upload.ImageExifUtils","origin exif map is " + appendExifMap);
        } catch (Exception ex) {
            Logger2.info("Galerie.Upload.ImageExifUtils","create exifMap fail, error:" + ex.toString());

            return null;
        }

        // 过滤一些不需要的特殊exif标签
        Map<String, String> resultExifMap = new HashMap<>();
        // An empty map, or a missing or empty exclusion list, returns the raw map unfiltered, so
        // empty values are kept in those cases.
        if (appendExifMap.size() == 0) {
            return appendExifMap;
        }
        if (excludeTagsList == null || excludeTagsList.size() == 0) {
            return appendExifMap;
        }
        // Each excluded tag is overwritten with a sentinel value and then dropped along with any
        // empty values. For example, {Make=A, GPSLatitude=B, Model=} with GPSLatitude excluded
        // yields {Make=A}. An excluded tag the image lacks is added and then removed again, so it
        // has no effect.
        for (String tag : excludeTagsList) {
            appendExifMap.put(tag, "exclude_exif_sign");
        }

        for (Map.Entry<String, String> entry : appendExifMap.entrySet()) {
            String value = entry.getValue();
            if (!TextUtils.isEmpty(value) && !TextUtils.equals(value, "exclude_exif_sign")) {
                resultExifMap.put(entry.getKey(), entry.getValue());
            }
        }

        return resultExifMap;
    }
}
