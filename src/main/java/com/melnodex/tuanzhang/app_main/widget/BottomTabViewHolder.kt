/*
 * Switches one bottom tab item between its selected and unselected look. For each state it picks
 * the display type, icon resource and text colour from the TabItem.
 */
package com.melnodex.tuanzhang.app_main.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.melnodex.tuanzhang.app_main.R
import com.melnodex.tuanzhang.app_main.tab.TabIconType
import com.melnodex.tuanzhang.app_main.tab.TabItem

class BottomTabViewHolder(itemView: View, private val tabEntity: TabItem) {

    private val icon: ImageView = itemView.findViewById(R.id.c_main_bottom_tab_icon)
    private val title: TextView = itemView.findViewById(R.id.c_main_bottom_tab_title)
    private val largeIcon: ImageView = itemView.findViewById(R.id.c_main_bottom_tab_large_icon)

    /**
     * Selected uses iconType, selectedIconRes and selectedColor; unselected uses labelType,
     * iconRes and textColor. So a tab can be MIXED when selected and LARGE_ICON when not. Any
     * other type leaves the views unchanged.
     */
    fun applyState(selected: Boolean) {
        var iconType = if (selected) tabEntity.iconType else tabEntity.labelType
        var selectedIconRes = if (selected) tabEntity.selectedIconRes else tabEntity.iconRes
        var selectedTxtColor = if (selected) tabEntity.selectedColor else tabEntity.textColor
        if (iconType == TabIconType.MIXED) {//icon跟标题为混合类型
            largeIcon.visibility = View.GONE
            icon.visibility = View.VISIBLE
            title.visibility = View.VISIBLE
            icon.setImageResource(selectedIconRes)
            title.setTextColor(selectedTxtColor)
            title.text = tabEntity.title
        } else if (iconType == TabIconType.LARGE_ICON) {//icon为大图
            largeIcon.visibility = View.VISIBLE
            icon.visibility = View.GONE
            title.visibility = View.GONE
            largeIcon.setImageResource(selectedIconRes)
        }
    }

}
