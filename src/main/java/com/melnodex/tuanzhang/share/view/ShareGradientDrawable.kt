/*
 * Fills the whole canvas with a flat background color, then draws a vertical gradient band on top
 * of it. The band starts at the top, runs down to a fixed height and spans the screen width read
 * from the context. The shader is built once in init from the height field, so the band's shape is
 * fixed when the drawable is constructed.
 */
package com.melnodex.tuanzhang.share.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
class ShareGradientDrawable(private val context: Context) : Drawable() {
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var backgroundColor = Color.parseColor("#F4F4F4")

    private var height = ScreenUtil.dpToPx(267f)

    init {
        val colors = intArrayOf(
            Color.parseColor("#FFE02E24"),
            Color.parseColor("#FFE02E24"),
            Color.parseColor("#B3E02E24"),
            Color.parseColor("#4DE02E24"),
            Color.parseColor("#00FFFFFF")
        )
        // Positions are null, so the five colors are spaced evenly from y = 0 to y = height. CLAMP
        // would repeat the edge colors past that height, but the rect drawn in draw stops there
        // anyway.
        paint.shader =
            LinearGradient(0f, 0f, 0f, height.toFloat(), colors, null, Shader.TileMode.CLAMP)
        paint.style = Paint.Style.FILL
    }

    override fun draw(canvas: Canvas) {
        canvas.drawColor(backgroundColor)
        canvas.drawRect(
            0f, 0f, ScreenUtil.getScreenWidthFromContext(context).toFloat(),
            height.toFloat(), paint
        )
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    override fun getOpacity(): Int {
        return PixelFormat.OPAQUE
    }
}
