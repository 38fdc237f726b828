/*
 * Tells whether a URL is the coupon landing page by matching a fixed scheme, host and exact path.
 */
package com.melnodex.tuanzhang.webframe.helper

import android.net.Uri
import android.text.TextUtils

object CouponUrlChecker {
    /**
     * 判断是否 优惠券落地页
     */
    @JvmStatic
    fun isCouponLandingUrl(url: String): Boolean {
        if (TextUtils.isEmpty(url))
            return false
        val uri = Uri.parse(url)
        // All three parts must match exactly, so a query string still passes, but a trailing slash
        // on the path does not.
        return (uri.scheme == "pinduoduo"
                && uri.host == "com.valdanor.pinduoduo"
                && TextUtils.equals(uri.path, "/duo_coupon_landing.html"))
    }
}
