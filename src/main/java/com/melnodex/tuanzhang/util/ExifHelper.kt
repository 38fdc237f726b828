/*
 * Reads six shooting-related EXIF tags (make, model, focal length, ISO, exposure time, f-number)
 * from an image file and writes tag values back to one. Open and save failures are logged, not
 * thrown: a read then returns an empty map and a write changes nothing.
 */
package com.melnodex.tuanzhang.util

import androidx.exifinterface.media.ExifInterface
import com.valdanor.logger.Logger2
import java.io.IOException

object ExifHelper {

    private val EXIF_TAG_NAMES = arrayOf(
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER
    )

    /**
     * 读取照片拍摄信息（ExifInfo）
     *
     * @param imagePath 图片路径
     */
    fun getExifInfo(imagePath: String?): Map<String, String?> {
        var exifInterface: ExifInterface? = null
        // A tag missing from the file still gets a key here, mapped to null.
        val result: MutableMap<String, String?> = HashMap(EXIF_TAG_NAMES.size)

        try {
            // A null path throws NullPointerException, which the IOException catch does not
            // handle.
            exifInterface = ExifInterface(imagePath!!)
        } catch (e: IOException) {
            Logger2.error(TAG_EXIF_HELPER, "getExifInfo ", e)
        }

        if (exifInterface == null) {
            return result
        }
        EXIF_TAG_NAMES.forEach {
            result[it] = exifInterface.getAttribute(it)
        }

        return result
    }

    /**
     * 写入拍摄信息（ExifInfo）
     *
     * @param imagePath 图片路径
     * @param exifInfo ExifInfo
     */
    fun setExifInfo(imagePath: String?, exifInfo: Map<String, String>) {
        var exifInterface: ExifInterface? = null
        try {
            exifInterface = ExifInterface(imagePath!!)
        } catch (e: IOException) {
            Logger2.error(TAG_EXIF_HELPER, "setExifInfo failed, ", e)
        }

        if (exifInterface == null) {
            return
        }

        exifInfo.entries.forEach {
            // Keys go straight to setAttribute, so the map is not limited to the six tags read
            // above.
            exifInterface.setAttribute(it.key, it.value)
        }

        try {
            // Changes reach the file only through this save; a failure is logged and the caller
            // gets no signal.
            exifInterface.saveAttributes()
        } catch (e: IOException) {
            Logger2.error(TAG_EXIF_HELPER, "setExifInfo save failed ", e)
        }
    }

    private const val TAG_EXIF_HELPER = "ExifInfoHelper"
}
