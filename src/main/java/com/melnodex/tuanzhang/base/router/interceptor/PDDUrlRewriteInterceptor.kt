/*
 * Router interceptor that passes the URL of routes of type "web" through UrlRedirector.redirect
 * and stores the returned value back on the request.
 */
package com.melnodex.tuanzhang.base.router.interceptor

import android.text.TextUtils
import com.melnodex.tuanzhang.base.redirect.UrlRedirector
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.valdanor.router.RouteInterceptor
import com.valdanor.router.RouteRequest

class PDDUrlRewriteInterceptor : RouteInterceptor {
    override fun intercept(any: Any, request: RouteRequest): Boolean {
        val params = request.extras?.getParcelable<RouteRequest2>("RouterParams")
        if (params != null) {
            // Non-web routes, a missing RouterParams or a null url leave the request untouched.
            // Every path returns false.
            if (!TextUtils.equals(params.type, "web")) {
                return false
            }
            params.url?.apply {
                params.url = UrlRedirector.redirect(this)
            }
        }
        return false
    }
}
