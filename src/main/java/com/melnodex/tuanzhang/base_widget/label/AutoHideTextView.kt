/*
 * Sizes a text view exactly to its text's measured width, then hides it after layout when its
 * right edge runs past the parent's measured width, so the text is never squeezed.
 */
package com.melnodex.tuanzhang.base_widget.label

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

/**
 * 自适应文字宽度，不支持match_parent属性，文字内容不会被压缩
 */
public class AutoHideTextView constructor(context: Context, attrs: AttributeSet) :
    AppCompatTextView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val tmp = getText()?.toString() ?: ""
        val width = if (!TextUtils.isEmpty(tmp)) {
            (paint.measureText(tmp)).toInt()
        } else {
            0
        }
        // The incoming width spec is dropped; empty or null text gives width 0.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            heightMeasureSpec
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val parent = parent
        // INVISIBLE keeps the measured space, unlike GONE.
        val needGone = ((parent is ViewGroup) && right > parent.getMeasuredWidth())
        setVisibility(if (needGone) View.INVISIBLE else View.VISIBLE)
    }
}
