/*
 * Wraps an inflated title bar layout made of a back icon, a title text and a container of
 * right-side views, all located by id once inflation finishes. Callers toggle and configure the
 * back icon, set the title, and fill the right container either with text buttons built here or
 * with their own views, clearing it first when they want to replace them.
 */
package com.melnodex.tuanzhang.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.webframe.WebFrameResources

class ToolBar(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {
    /**
     * These three views are only bound in onFinishInflate, so every setter below throws
     * UninitializedPropertyAccessException if it is called before inflation completes.
     */
    private lateinit var backBtn: ImageView
    private lateinit var titleView: TextView
    private lateinit var rightBtnContainer: ViewGroup

    override fun onFinishInflate() {
        super.onFinishInflate()

        backBtn = findViewById(WebFrameResources.IdRes.common_title_bar_back)
        titleView = findViewById(WebFrameResources.IdRes.common_title_bar_title)
        rightBtnContainer = findViewById(WebFrameResources.IdRes.common_title_bar_right_btn_container)
    }

    fun setShowNavigationIcon(show: Boolean) {
        backBtn.visibility = if (show) VISIBLE else View.GONE
    }

    fun setNavigationIcon(resId: Int) {
        backBtn.setImageResource(resId)
    }

    fun setNavigationOnClickListener(listener: View.OnClickListener?) {
        backBtn.setOnClickListener(listener)
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun clearRightButtons() {
        rightBtnContainer.removeAllViews()
    }

    /**
     * Appends a 14dp text button with a 6dp left margin after any existing right views, and
     * returns it so the caller can attach its own click handler.
     */
    fun addTextButton(text: String?): View {
        val button = TextView(context)
        button.text = text
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        val layoutParams = MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = ScreenUtil.dpToPx(6f)
        button.setTextColor(context.resources.getColor(WebFrameResources.ColorRes.text_color))
        rightBtnContainer.addView(button, layoutParams)
        return button
    }

    fun addRightView(view: View, layoutParams: ViewGroup.LayoutParams) {
        rightBtnContainer.addView(view, layoutParams)
    }
}
