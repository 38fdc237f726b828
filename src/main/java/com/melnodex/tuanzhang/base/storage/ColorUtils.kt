package com.melnodex.tuanzhang.base.storage

import android.graphics.Color

/**
 * ColorUtils
 * 颜色解析工具
 */
object ColorUtils {
    /**
     * Parse Color Hex with default color fallback
     */
    @JvmStatic
    fun parseColor(colorString: String?, defaultColor: Int): Int = try {
        // Null or empty strings skip parsing; malformed strings throw and also fall back to
        // defaultColor.
        colorString?.takeIf { it.isNotEmpty() }?.let { Color.parseColor(it) } ?: defaultColor
    } catch (t: IllegalArgumentException) {
        defaultColor
    }
}
