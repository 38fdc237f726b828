/*
 * Frame layout whose endViewTransition catches any Exception thrown by the framework call and logs
 * it at info level instead of letting it propagate to the caller.
 */
package com.melnodex.tuanzhang.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.valdanor.logger.Logger2

class X5ContainerFrameLayout(context: Context, set: AttributeSet?) : FrameLayout(context, set) {

    override fun endViewTransition(view: View?) {
        try {
            super.endViewTransition(view)
        } catch (e: Exception) {
            Logger2.info(TAG, e)
        }
    }

    companion object {
        private const val TAG = "X5ContainerFrameLayout"
    }
}
