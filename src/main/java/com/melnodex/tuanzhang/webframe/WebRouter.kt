/*
 * Builds route requests that open a URL under the "web" route, packing the display options into a
 * Bundle.
 */
package com.melnodex.tuanzhang.webframe

import android.os.Bundle
import com.melnodex.tuanzhang.base.router.RouteRequest2

object WebRouter {
    /**
     * @param url         h5链接
     * @param title       标题
     * @param hideToolBar 是否隐藏标题栏
     * @param hideStatusBar 是否隐藏状态栏
     * @param enableRefresh 是否允许刷新
     * @param rightBtnInfo 右上角需要展示的button信息
     */
    @JvmStatic
    fun createRequest(
        url: String, title: String?,
        hideToolBar: Boolean = false, hideStatusBar: Boolean = false,
        enableRefresh: Boolean = true, rightBtnInfo: String? = null
    ): RouteRequest2 {

        val bundle = Bundle()
        // The flags are stored inverted, so hideToolBar=true is written as show_tool_bar=false and
        // the receiver reads positive show_* keys.
        bundle.putBoolean("show_tool_bar", !hideToolBar)
        bundle.putBoolean("show_status_bar", !hideStatusBar)
        if (rightBtnInfo != null) {
            bundle.putString("right_btn_info", rightBtnInfo)
        }
        // right_btn_info and title are put only when non-null, so the receiver finds the key
        // absent rather than holding null.
        if (title != null) {
            bundle.putString("title", title)
        }
        bundle.putBoolean("enable_refresh", enableRefresh)
        return RouteRequest2("web", bundle, url)
    }
}
