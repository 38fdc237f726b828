/*
 * Crops a Glide bitmap to a circle inside a square bitmap, with an optional border ring. transform
 * calls createCircleBitmap, which scales the source to cover the requested size and draws it
 * through a shader. getCacheKey feeds the disk cache key, so results differ by border width and
 * color.
 */
package com.melnodex.tuanzhang.base_widget.circle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

import java.security.MessageDigest

import kotlin.math.max
import kotlin.math.min

class CircleTransform constructor(
        private val context: Context,
        private val borderWidth: Float,
        private val borderColor: Int
) : BitmapTransformation() {

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(getCacheKey().toByteArray(Charsets.UTF_8))
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        return createCircleBitmap(pool, toTransform, outWidth, outHeight)!!
    }


    private fun createCircleBitmap(pool: BitmapPool,source: Bitmap?,outWidth: Int,outHeight: Int):Bitmap?{
        if (source == null) return null
        val sourceWidth = source.width
        val sourceHeight = source.height
        val matrix = Matrix()
        // Cover scale: a 200x100 source into 50x50 gives max(0.25, 0.5) = 0.5, so the scaled
        // 100x50 image fills both sides.
        val scale = max(outWidth / sourceWidth.toFloat(), outHeight / sourceHeight.toFloat())
        matrix.setScale(scale, scale)
        // The square side is the shorter scaled side, 50 in that example.
        val length = min((sourceWidth * scale).toInt(), (sourceHeight * scale).toInt())
        // Leaves room for the stroke: length 50 and border 4 give r = 23 and centre 25, and the
        // stroke spans 21..25 from the centre, so its outer edge touches the bitmap edge.
        val r = (length - borderWidth)/2f
        val config = source.config ?: Bitmap.Config.ARGB_8888
        val bitmap = pool.get(length, length, config)?: Bitmap.createBitmap(length, length, config)
        val canvas = Canvas(bitmap)
        val mPaint = Paint()
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        shader.setLocalMatrix(matrix)
        mPaint.shader = shader
        mPaint.isAntiAlias = true
        mPaint.isFilterBitmap = true

        if(borderWidth > 0){
            val border = Paint()
            border.style = Paint.Style.STROKE
            border.isAntiAlias = true
            border.color = borderColor
            border.strokeWidth = borderWidth
            canvas.drawCircle(borderWidth/2f + r, borderWidth/2f + r, r, border)
            // The image circle ends at the stroke's inner edge, radius 21 in the example.
            canvas.drawCircle(borderWidth/2f + r, borderWidth/2f + r, r - borderWidth/2f, mPaint)
        }else
            canvas.drawCircle(r, r, r, mPaint)

        return bitmap

    }

    fun getCacheKey():String{
        return "CircleTransform()" + borderWidth.hashCode() + borderColor
    }
}
