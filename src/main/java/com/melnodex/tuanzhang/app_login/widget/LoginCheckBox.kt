/*
 * An image view that works as a checkbox. Its state is held in an integer flag, which an A/B
 * flow-control check sets on creation and each click toggles, and every change redraws the checked
 * or unchecked drawable.
 */
package com.melnodex.tuanzhang.app_login.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.melnodex.tuanzhang.app_login.R
import com.valdanor.core.ab.AbTestManager

class LoginCheckBox(
    context: Context,
    attrs: AttributeSet?
) : AppCompatImageView(context, attrs) {
    /**
     * 0 means checked and 1 means unchecked, as isChecked and updateImage read it.
     */
    private var uncheckedFlag = 0

    companion object {

    }

    init {
        isClickable = true
        initState()
    }

    private fun initState() {
        // If the flow-control check returns true, the box starts unchecked (flag 1); otherwise it
        // starts checked.
        uncheckedFlag = if (AbTestManager.getInstance().isFlowControl("ab_login_checkbox_force_uncheck_10730", true)) 1 else 0
        updateImage()
    }

    fun isChecked(): Boolean {
        return uncheckedFlag == 0
    }

    private fun updateImage() {
        setImageResource(
            if (uncheckedFlag == 0) R.drawable.icon_checkbox_checked else R.drawable.icon_checkbox_unchecked
        )
    }

    override fun performClick(): Boolean {
        // Xor with 1 flips between 0 and 1, so each click toggles the state; the click still
        // goes to the superclass.
        uncheckedFlag = uncheckedFlag xor 1
        updateImage()
        return super.performClick()
    }

}
