/*
 * Router interceptor that adds three fixed query flags to the URL when the route points at an
 * order page.
 */
package com.melnodex.tuanzhang.base.router.interceptor

import android.net.Uri
import android.text.TextUtils
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.valdanor.router.RouteInterceptor
import com.valdanor.router.RouteRequest

class OrderRouteInterceptor : RouteInterceptor {

    private val params = "_x_order_no_launch=1&_x_order_no_guide_download=1&_x_no_nav=1"

    override fun intercept(any: Any, request: RouteRequest): Boolean {
        request.getExtras()?.getParcelable<RouteRequest2>("RouterParams")?.apply {
            url?.apply {
                val uri = Uri.parse(this)
                val path = uri.path;
                if (TextUtils.equals(path, "/csr/orders.html") || TextUtils.equals(path, "/csr/order.html") || TextUtils.equals(path, "/orders.html") || TextUtils.equals(path, "/order.html") ) {
                    url = uri.buildUpon().appendQueryParameter("_x_order_no_launch", "1")
                            .appendQueryParameter("_x_order_no_guide_download", "1")
                            .appendQueryParameter("_x_no_nav", "1").build().toString()
                }
            }
        }
        return false
    }
}
