/*
 * Opens screens through the route library. startPage and startMaskPage put the whole RouteRequest2
 * into a Bundle under "RouterParams" and route to a fixed host page. getFragment instead builds a
 * fragment directly from the request's type.
 */
package com.melnodex.tuanzhang.base.router

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.melnodex.tuanzhang.app.PddApp
import com.valdanor.router.Router

/**
 * Router 路由
 */
object Router2 {
    fun getFragment(routerParams: RouteRequest2): Fragment? {
        val router = Router.build(routerParams.type)
        val appInfo = PddApp.get()
        val fragment = router.getFragment(appInfo.application)
        // Anything the router returns that is not an androidx Fragment, including null, becomes
        // null.
        return if (fragment is Fragment) fragment else null
    }

    /**
     * start page by request
     */
    @JvmStatic
    fun startPage(context: Context, routerParams: RouteRequest2) {
        val bundle = Bundle()
        bundle.putParcelable("RouterParams", routerParams)
        Router.build("PageActivity").with(bundle).go(context)
    }

    @JvmStatic
    fun startPage(fragment: Fragment, routerParams: RouteRequest2) {
        val bundle = Bundle()
        bundle.putParcelable("RouterParams", routerParams)
        Router.build("PageActivity").with(bundle).go(fragment)
    }

    @JvmStatic
    fun startMaskPage(fragment: Fragment, routerParams: RouteRequest2) {
        val bundle = Bundle()
        bundle.putParcelable("RouterParams", routerParams)
        Router.build("MaskPageActivity").with(bundle).go(fragment)
        val activity = fragment.activity
        if (activity is Activity) {
            // Sets zero enter and exit animations after navigating, so the mask page opens without
            // a transition; this is skipped when the fragment has no activity.
            activity.overridePendingTransition(0, 0)
        }
    }
}
