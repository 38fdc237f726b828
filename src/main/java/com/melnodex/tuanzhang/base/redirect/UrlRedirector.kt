/*
 * Rewrites URL paths through a fixed one-entry table, keeping the scheme, host, query and
 * fragment.
 */
package com.melnodex.tuanzhang.base.redirect

import android.net.Uri
import android.text.TextUtils

object UrlRedirector {
    private val redirectMap = mutableMapOf<String, String>()

    init {
        redirectMap["/grp_paid_group.html"] = "/duo_pay_result.html"
    }

    fun hasRedirect(path: String): Boolean {
        return redirectMap.containsKey(path)
    }

    /**
     * Returns the input unchanged when it has no path, no exact path match, or an empty target;
     * for example, …/grp_paid_group.html?a=1 becomes …/duo_pay_result.html?a=1.
     */
    fun redirect(url: String): String {
        val uri = Uri.parse(url)
        val path = uri.path ?: return url
        if (!redirectMap.containsKey(path)) {
            return url
        }

        val newPath = redirectMap[path]
        return if (TextUtils.isEmpty(newPath)) {
            url
        } else {
            uri.buildUpon().path(newPath).build().toString()
        }
    }
}
