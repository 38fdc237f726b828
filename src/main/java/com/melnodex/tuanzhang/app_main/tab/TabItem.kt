/*
 * Holds one bottom tab's title, icons and colors; both colors and labelType are fixed for every
 * tab.
 */
package com.melnodex.tuanzhang.app_main.tab

import android.graphics.Color

class TabItem {
    var title: String = ""
    var iconRes: Int = 0
    var selectedIconRes: Int = 0
    val textColor: Int = Color.parseColor("#58595b")
    val selectedColor: Int = Color.parseColor("#e02e24")
    val labelType: TabIconType = TabIconType.MIXED
    var iconType: TabIconType = TabIconType.MIXED
}
