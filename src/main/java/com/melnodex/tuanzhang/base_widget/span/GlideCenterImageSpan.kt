/*
 * Draws a Glide-loaded network image as an inline span in a TextView, centred vertically on the
 * text line, and swaps in a pressed image while it is touched. The constructor copies a valid
 * Builder into config, builds a coloured rect or oval placeholder and starts two Glide loads. Each
 * finished load is matched against config.url or config.pressedUrl to decide which slot it fills.
 * getSize and draw both read getCurrentDrawable, so the span's width and line metrics follow
 * whichever image is present. PressMovementMethod writes the pressed state through PressSpan, and
 * the TextView is held weakly so a pending load does not keep it alive.
 */
package com.melnodex.tuanzhang.base_widget.span

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RectShape
import android.text.TextUtils
import android.text.style.ReplacementSpan
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.melnodex.tuanzhang.base_widget.circle.CircleTransform
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.valdanor.pinduoduo.lifecycle2.LifecycleUtils
import java.lang.ref.WeakReference

/**
 * 用 Glide 加载的图片或者是 shape 作为占位图，保持图片居中
 */
class GlideCenterImageSpan(
    view: TextView,
    builder: Builder,
    private val clickListener: View.OnClickListener?
): ReplacementSpan(), PressSpan{

    /**
     * Keeps all default values (zero size, no urls) when the passed builder fails the size check,
     * so getSize then reports zero width.
     */
    private val config = Builder()

    /**
     * Held weakly because Glide callbacks can arrive after the view is gone; a callback drops its
     * result once the reference is cleared.
     */
    private val textViewRef = WeakReference(view)

    /**
     * 图片是否按下的标志
     */
    private var pressed: Boolean = false

    /**
     * 用普通 bitmap 作为占位的 Drawable
     */
    private var normalDrawable: BitmapDrawable? = null

    /***
     * 用按下的 bitmap 作为占位的 Drawable
     */
    private var pressedDrawable: BitmapDrawable? = null

    /**
     * 图片载入中或者失败时，用固定颜色占位
     */
    private var fallbackDrawable: Drawable? = null

    /**
     * Width and height must both be positive. Otherwise nothing is copied and no placeholder or
     * load is created, so draw finds no drawable and paints nothing.
     */
    init {
        if (builder.height > 0 && builder.width > 0) {
            config.copyFrom(builder)
            val shape = if (builder.circle) {
                OvalShape()
            } else {
                RectShape()
            }
            val shapeDrawable = ShapeDrawable(shape)
            shapeDrawable.paint.color = config.color
            // getSize and draw read the placeholder's size from these bounds.
            shapeDrawable.setBounds(0, 0, builder.width, builder.height)
            fallbackDrawable = shapeDrawable
            loadImage(view.context, builder.url, builder.width, builder.height, builder.circle)
            // Runs even when pressedUrl is null, because loadImage skips empty urls.
            loadImage(view.context, builder.pressedUrl, builder.width, builder.height, builder.circle)
            // The movement method is installed only when touch handling is needed, that is, for a
            // pressed image or a click listener.
            if (builder.pressedUrl != null || clickListener != null) {
                view.movementMethod = PressMovementMethod.getInstance()
            }
        } else {
            Logger2.error(TAG, "is not valid")
        }
    }

    /**
     * glide 请求加载图片
     */
    @SuppressLint("CheckResult")
    private fun loadImage(context: Context, url: String?, vWidth: Int, vHeight: Int, isCircle: Boolean) {
        // No request is made for an empty url, a dead context or a non-positive size.
        if (!TextUtils.isEmpty(url) && LifecycleUtils.isContextAlive(context) && vWidth > 0 && vHeight > 0) {
            // override with fitCenter scales the image to fit inside vWidth by vHeight, so the
            // result may be narrower or shorter than that box.
            val glide = Glide.with(context).load(url).override(vWidth, vHeight)
                .diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter()
            if (isCircle) {
                glide.transform(
                    CircleTransform(context, ScreenUtil.dpToPx(0.5f).toFloat(), Color.WHITE)
                )
            }
            glide.into(
                object : SimpleTarget<Drawable>(){
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        if (LifecycleUtils.isContextAlive(context)) {
                            val view = textViewRef.get()
                            if (view == null) {
                                Logger2.error(TAG, "view is null")
                                return
                            }
                            Logger2.info(TAG, "url is %s", url)
                            // The result is routed by comparing its url with the configured ones.
                            // If url and pressedUrl are equal, the first branch wins and the
                            // pressed slot stays empty.
                            when{
                                TextUtils.equals(config.url, url) -> {
                                    updateNormalDrawable(resource, view)
                                    // Queues a redraw so the loaded image replaces the placeholder
                                    // currently shown.
                                    view.postInvalidate()
                                }
                                TextUtils.equals(config.pressedUrl, url) -> {
                                    updatePressedDrawable(resource, view)
                                }
                            }
                        } else {
                            Logger2.error(TAG, "context is not valid")
                        }
                    }
                }
            )
        }
    }

    /**
     * Recycles the previous bitmap before replacing it. A non-bitmap result is stored as null, so
     * the placeholder stays in use. The bounds come from the drawable's intrinsic size, not from
     * the builder size.
     */
    private fun updateNormalDrawable(drawable: Drawable, view: TextView) {
        normalDrawable?.apply {
            bitmap?.recycle()
        }
        normalDrawable = drawable as? BitmapDrawable
        normalDrawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
    }

    /**
     * Same as updateNormalDrawable but for the pressed slot; it requests no redraw itself.
     */
    private fun updatePressedDrawable(drawable: Drawable, view: TextView) {
        pressedDrawable?.apply {
            bitmap?.recycle()
        }
        pressedDrawable = drawable as? BitmapDrawable
        pressedDrawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
    }

    /**
     * While pressed, this falls back to the normal image and never to the placeholder. For
     * example, pressing before any load finishes returns null, so draw skips and getSize reserves
     * width plus margins.
     */
    private fun getCurrentDrawable(): Drawable? {
        return if (pressed) {
            pressedDrawable ?: normalDrawable
        } else {
            normalDrawable ?: fallbackDrawable
        }
    }

    /**
     *  在绘制小方块的时候，通过在调用canvas.translate()方法，不断去移动已定位的原点，最后再恢复到最初的位置来实现。
     */
    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float,
                      top: Int, y: Int, bottom: Int, paint: Paint) {
        val drawable = getCurrentDrawable()

        if (drawable == null) {
            return
        }

        // Drawing a recycled bitmap would throw, so the span is skipped instead.
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap == null || drawable.bitmap?.isRecycled == true) {
                Logger2.error(TAG, "bitmap is recycle")
                return
            }
        }

        val fm = paint.fontMetrics
        // The height is taken from bounds.bottom, which relies on the bounds starting at top 0 as
        // set in this class.
        val drawableHeight = drawable.bounds.bottom
        val transY = (fm.ascent + y + fm.descent + y) / 2 -
                drawableHeight / 2f + config.verticalOffset
        // 取 ascent/descent 居中与 top/bottom 居中两个位置的中点
        val lineTransY = (fm.bottom + y + fm.top + y) / 2 -
                drawableHeight / 2f + config.verticalOffset
        // Example with y=100, ascent=-30, descent=8, top=-34, bottom=10, drawable height 20 and
        // offset 0: transY=(70+108)/2-10=79, lineTransY=(110+66)/2-10=78, so centerTransY=78.5.
        val centerTransY = transY - (transY - lineTransY) / 2
        canvas.save()
        // leftMargin shifts the image right within the width that getSize reserved.
        canvas.translate(x + config.leftMargin, centerTransY)
        drawable.draw(canvas)
        canvas.restore()
    }

    /**
     * 计算 drawable size
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val drawable = getCurrentDrawable()
        return if (drawable == null) {
            // With no drawable the configured box is reserved; for a builder that failed the size
            // check this is 0.
            config.width + config.leftMargin + config.rightMargin
        } else {
            val bounds = drawable.bounds
            // Setting ascent and top to minus the image height makes the line at least as tall as
            // the image. For example, bounds of 40x20 with leftMargin 4 and rightMargin 6 give
            // ascent -20 and a width of 50.
            if (fm != null) {
                fm.ascent = -bounds.bottom
                fm.descent = 0
                fm.top = fm.ascent
                fm.bottom = 0
            }
            bounds.right + config.leftMargin + config.rightMargin
        }
    }

    /**
     * Only stores the flag; the caller must invalidate the view for the swapped image to appear.
     */
    override fun setPressed(pressed: Boolean) {
        this.pressed = pressed
    }

    override fun onClick(view: View) {
        clickListener?.onClick(view)
    }

    /**
     * 由于占位图支持按下的样式，那么需要记录按下前的普通样式的属性值和按下后的普通样式的属性值, 这里通过 Builder 模式提高可读性
     */
    class Builder {
        /**
         * Width and height must both be positive, or the span ignores the whole builder.
         */
        var width: Int = 0
            private set
        var height: Int = 0
            private set
        var verticalOffset: Int = 0
            private set
        var leftMargin: Int = 0
            private set
        var rightMargin: Int = 0
            private set
        var circle: Boolean = false
            private set
        var url: String? = null
            private set
        var pressedUrl: String? = null
            private set
        /**
         * Colour of the placeholder shape, applied as is, so the default 0 makes the placeholder
         * fully transparent.
         */
        var color: Int = 0
            private set

        /**
         * Copies every field and returns this for chaining; a null source leaves this builder
         * unchanged.
         */
        fun copyFrom(copySource: Builder?): Builder {
            if (copySource != null) {
                width = copySource.width
                height = copySource.height
                verticalOffset = copySource.verticalOffset
                leftMargin = copySource.leftMargin
                rightMargin = copySource.rightMargin
                circle = copySource.circle
                url = copySource.url
                pressedUrl = copySource.pressedUrl
                color = copySource.color
            }

            return this
        }

        fun setWidth(width: Int): Builder {
            this.width = width
            return this
        }

        fun setHeight(height: Int): Builder {
            this.height = height
            return this
        }

        fun setRightMargin(rightMargin: Int): Builder {
            this.rightMargin = rightMargin
            return this
        }

        fun setLeftMargin(leftMargin: Int): Builder {
            this.leftMargin = leftMargin
            return this
        }

        fun setVerticalOffset(verticalOffset: Int): Builder {
            this.verticalOffset = verticalOffset
            return this
        }

        fun setCircle(circle: Boolean): Builder {
            this.circle = circle
            return this
        }

        fun setPressedUrl(pressedUrl: String?): Builder {
            this.pressedUrl = pressedUrl
            return this
        }

        fun setColor(color: Int): Builder {
            this.color = color
            return this
        }

        fun setUrl(url: String?): Builder {
            this.url = url
            return this
        }
    }

    companion object {
        private const val TAG = "GlideCenterImageSpan"
    }
}
