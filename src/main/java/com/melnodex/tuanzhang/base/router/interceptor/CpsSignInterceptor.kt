/*
 * Router interceptor that, for routes of type "web", appends the stored CPS sign parameters to the
 * target URL before navigation. URLs that already carry either sign parameter are left unchanged.
 */
package com.melnodex.tuanzhang.base.router.interceptor

import android.net.Uri
import android.text.TextUtils
import com.melnodex.tuanzhang.base.cpssign.CpsSignManager
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.valdanor.router.RouteInterceptor
import com.valdanor.router.RouteRequest

class CpsSignInterceptor:RouteInterceptor {

    companion object {
        private const val CPS_SIGN = "cpsSign"
        private const val OC_CPS_SIGN = "_oc_cps_sign"
    }

    /**
     * Reads the RouteRequest2 stored under "RouterParams" in the extras and rewrites its url in
     * place. It always returns false.
     */
    override fun intercept(any: Any, request: RouteRequest): Boolean {
        request.getExtras()?.getParcelable<RouteRequest2>("RouterParams")?.apply {
            if (TextUtils.equals(type,"web")) {
                url?.apply {
                    val uri = Uri.parse(this)
                    // Checking both cpsSign and _oc_cps_sign keeps an already signed URL from
                    // being signed twice.
                    if (!uri.queryParameterNames.contains(CPS_SIGN) && !uri.queryParameterNames.contains(OC_CPS_SIGN)){
                        CpsSignManager.getCpsSign()?.apply {
                            val uriBuilder = uri.buildUpon().appendQueryParameter("pid", pid).appendQueryParameter("cpsSign", cpsSign).appendQueryParameter("duo_id", duoId.toString()).appendQueryParameter("melnodex_type","2")
                            if (!TextUtils.isEmpty(zsDuoId)) {
                                uriBuilder.appendQueryParameter("zs_duo_id", zsDuoId)
                            }
                            url = uriBuilder.build().toString()
                        }
                    }
                }
            }
        }

        return false
    }
}
