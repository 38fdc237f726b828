/*
 * Shows a row of equal-width bottom tabs, each inflated from a layout and bound to a
 * BottomTabViewHolder kept in the view's tag. setTabs copies the list and rebuilds every child. A
 * click only reports the tab index to the listener; the highlight moves only when setSelectedTab
 * is called.
 */
package com.melnodex.tuanzhang.app_main.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.view.updatePadding
import com.melnodex.tuanzhang.app_main.R
import com.melnodex.tuanzhang.app_main.tab.TabItem
import com.valdanor.pinduoduo.basekit.util.ScreenUtil
import com.valdanor.merchant.util.ResourceUtils

class BottomTabView(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {

    private val tabs = mutableListOf<TabItem>()
    private var tabListener: OnTabSelectedListener? = null

    /**
     * Stays -1 until the first non-empty rebuild. addTabView reads it for each tab's initial look,
     * and setSelectedTab reads it to reset the old tab.
     */
    private var selectedIndex = -1

    init {
        setBackgroundColor(ResourceUtils.getColor(R.color.bottomTabBackground))
        orientation = HORIZONTAL
    }

    fun setTabs(tabList: MutableList<TabItem>, selectedIndex: Int) {
        tabs.clear()
        tabs.addAll(tabList)
        rebuildTabs(selectedIndex)
    }

    fun setTabListener(tabListener: OnTabSelectedListener?) {
        this.tabListener = tabListener
    }

    private fun rebuildTabs(selectedIndex: Int) {
        removeAllViews()
        if (tabs.size <= 0) return
        // An out-of-range index falls back to the first tab, so 5 with three tabs selects 0. It
        // must be set before the loop because addTabView compares against it.
        this.selectedIndex = if (selectedIndex < 0 || selectedIndex >= tabs.size) 0 else selectedIndex
        for (index in 0 until tabs.size) {
            val tabEntity = tabs[index]
            addTabView(index, tabEntity)
        }
        // 调整item左右间距，当有3个tab时
        if (tabs.size == 3) {
            for (index in 0 until childCount) {
                when (index) {
                    0 -> {
                        getChildAt(index).apply {
                            updatePadding(left = ScreenUtil.dpToPx(14f))
                        }

                    }
                    2 -> {
                        getChildAt(index).apply {
                            updatePadding(right = ScreenUtil.dpToPx(14f))
                        }
                    }
                }
            }
        }
    }

    private fun addTabView(index: Int, tabEntity: TabItem) {
        val itemView = LayoutInflater.from(context).inflate(R.layout.bottomTabItem, this, false)
        val viewHolder = BottomTabViewHolder(itemView, tabEntity)
        // Width 0 with weight 1 splits the row evenly among all tabs.
        itemView.layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT).apply {
            weight = 1f
        }
        viewHolder.applyState(index == selectedIndex)
        itemView.setOnClickListener {
            tabListener?.onTabSelected(index)
        }
        itemView.tag = viewHolder
        addView(itemView)
    }

    /**
     * Bounds are checked against the child views, so calling this before setTabs does nothing. For
     * example, with tab 0 selected, setSelectedTab(2) unselects 0 and then selects 2.
     */
    fun setSelectedTab(index: Int){
        if (index < 0 || index >= childCount) return
        val oldSelectedIndex = selectedIndex
        selectedIndex = index
        if (oldSelectedIndex >= 0 && childCount > oldSelectedIndex){
            val unselectedViewHolder = getTabViewHolder(oldSelectedIndex)
            unselectedViewHolder.applyState(false)
        }
        val selectedViewHolder = getTabViewHolder(selectedIndex)
        selectedViewHolder.applyState(true)
    }

    private fun getTabViewHolder(index: Int): BottomTabViewHolder {
        val childView = getChildAt(index)
        // The cast relies on every child having been added by addTabView.
        return childView.tag as BottomTabViewHolder
    }

    interface OnTabSelectedListener {

        fun onTabSelected(index: Int)

    }

    companion object
}
