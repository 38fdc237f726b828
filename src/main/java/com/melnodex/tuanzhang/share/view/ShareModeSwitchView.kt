/*
 * Two-tab segmented switch. It reads background and text styles from XML attributes, builds a
 * padded horizontal row of two fixed-size TextViews, and restyles tabs as the selection moves.
 * selectedIndex tracks the styled tab, so setSelectMode only has to reset that one tab and style
 * the new one.
 */
package com.melnodex.tuanzhang.share.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.melnodex.tuanzhang.share.R

class ShareModeSwitchView(context: Context, attributeSet: AttributeSet?) : ConstraintLayout(context, attributeSet) {

    private val tabViews = mutableListOf<TextView>()
    /**
     * Fixed at 2; setTabTexts and setSelectMode index the tabs as 0 and 1 on that basis.
     */
    private val tabCount = 2
    private var selectedIndex = 0

    private var selectedBgRes = 0
    private var normalBgRes = 0
    private var selectedTextColor = 0
    private var normalTextColor = 0
    private var textSize = 0f

    init {
        // With no attributes, every style field keeps 0, so backgrounds are set with resource 0
        // and text colors are 0.
        if (attributeSet != null) {
            val array = context.obtainStyledAttributes(attributeSet, R.styleable.share_mode_switch_view)
            selectedBgRes = array.getResourceId(R.styleable.share_mode_switch_view_selected_bg, R.drawable.share_mode_selected_bg)
            normalBgRes = array.getResourceId(R.styleable.share_mode_switch_view_normal_bg, R.drawable.share_mode_normal_bg)
            selectedTextColor = array.getColor(R.styleable.share_mode_switch_view_selected_text_color, ContextCompat.getColor(context, R.color.share_mode_selected_text))
            normalTextColor = array.getColor(R.styleable.share_mode_switch_view_normal_text_color, ContextCompat.getColor(context, R.color.share_mode_normal_text))
            textSize = array.getDimension(R.styleable.share_mode_switch_view_text_size, 12f)
            array.recycle()
        }
        initViews()
    }

    private fun initViews() {
        val container = LinearLayout(context)
        container.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        container.orientation = LinearLayout.HORIZONTAL
        container.setBackgroundResource(normalBgRes)
        // 1dp of padding lets the container's normal background show as a thin frame around both
        // tabs.
        val padding = ScreenUtil.dpToPx(1f)
        container.setPadding(padding, padding, padding, padding)

        for (i in 0 until tabCount) {
            val tab = TextView(context)
            // Each tab is 51dp by 25dp, so the whole control is about 104dp by 27dp including the
            // padding.
            val params = LayoutParams(ScreenUtil.dpToPx(51f), ScreenUtil.dpToPx(25f))
            tab.layoutParams = params
            tab.setTextColor(normalTextColor)
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            tab.gravity = Gravity.CENTER
            tab.setBackgroundResource(normalBgRes)
            tabViews.add(tab)
            container.addView(tab)
        }
        addView(container)
        // At init selectedIndex is already 0, so the old and new tabs are the same view: it is
        // reset to normal and then set to selected, ending up selected.
        setSelectMode(0)
    }

    fun setTabTexts(mode1: String, mode2: String) {
        tabViews[0].text = mode1
        tabViews[1].text = mode2
    }

    fun setSelectMode(k: Int) {
        // Any index other than 0 or 1 is ignored. For example, setSelectMode(1) from 0 restyles
        // tab 0 as normal and tab 1 as selected, then stores 1.
        if (tabViews.size == 0 || (k != 0 && k != 1)) {
            return
        }

        val selectedTab = tabViews[selectedIndex]
        val newSelectedTab = tabViews[k]
        selectedTab.setBackgroundResource(normalBgRes)
        selectedTab.setTextColor(normalTextColor)

        newSelectedTab.setBackgroundResource(selectedBgRes)
        newSelectedTab.setTextColor(selectedTextColor)
        selectedIndex = k
    }
}
