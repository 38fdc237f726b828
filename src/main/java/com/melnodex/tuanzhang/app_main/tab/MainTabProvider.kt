/*
 * Builds the fixed list of three bottom tabs, each with a title and normal and selected icons.
 */
package com.melnodex.tuanzhang.app_main.tab

import com.melnodex.tuanzhang.app_main.R

object MainTabProvider {
    fun createTabs(): List<TabItem> {
        // List order is the tab index used by MelnoDexMainFragment: 0 home, 1 cart, 2 personal,
        // matching createFragment.
        return arrayListOf(
            TabItem().apply {
                title = "首页"
                iconRes = R.drawable.home_icon
                selectedIconRes = R.drawable.home_selected_icon
                // Only home uses LARGE_ICON; the other two keep TabItem's MIXED default.
                iconType = TabIconType.LARGE_ICON
            },
            TabItem().apply {
                title = "购物车"
                iconRes = R.drawable.cart_icon
                selectedIconRes = R.drawable.cart_selected_icon
            },
            TabItem().apply {
                title = "个人中心"
                iconRes = R.drawable.personal_icon
                selectedIconRes = R.drawable.personal_selected_icon
            }
        )
    }
}
