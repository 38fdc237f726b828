/*
 * When the height isn't EXACTLY, the list measures with an AT_MOST bound of Int.MAX_VALUE shr 1,
 * the largest size that fits the MeasureSpec size bits. This lets it grow as tall as all its rows.
 */
package com.melnodex.tuanzhang.share.view.image

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class LongRecyclerView(context: Context, attrs: AttributeSet) : RecyclerView(context, attrs) {
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.EXACTLY) {
            super.onMeasure(
                widthSpec,
                View.MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 1, View.MeasureSpec.AT_MOST)
            )
        } else {
            super.onMeasure(widthSpec, heightSpec)
        }
    }
}
