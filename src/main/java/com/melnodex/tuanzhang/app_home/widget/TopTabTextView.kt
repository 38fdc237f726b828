/*
 * Tab label whose text turns bold when selected and normal otherwise. Each setSelected call resets
 * the typeface to the default family, so any other font family is replaced.
 */
package com.melnodex.tuanzhang.app_home.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class TopTabTextView constructor(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        setTypeface(Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL)
    }

}
