/*
 * ImageView that changes its alpha with the pressed state: pressedAlpha while pressed, normalAlpha
 * otherwise. Both come from XML attributes and default to 1, so without attributes its look does
 * not change.
 */
package com.melnodex.tuanzhang.share.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.melnodex.tuanzhang.share.R

class ShareSelectStateImageView(context: Context, attributeSet: AttributeSet?) :
    AppCompatImageView(context, attributeSet) {

    private var pressedAlpha: Float = 1f
    private var normalAlpha: Float = 1f

    init {
        if (attributeSet != null) {
            val array = context.obtainStyledAttributes(attributeSet, R.styleable.share_select_state_image_view)
            pressedAlpha = array.getFloat(R.styleable.share_select_state_image_view_select_alpha, 1f)
            normalAlpha = array.getFloat(R.styleable.share_select_state_image_view_unselect_alpha, 1f)
            array.recycle()
        }
    }

    override fun setPressed(selected: Boolean) {
        super.setPressed(selected)
        // The alpha is applied after super, so it runs on each pressed-state change, both down and
        // up.
        alpha = if (selected) pressedAlpha else normalAlpha
    }
}
