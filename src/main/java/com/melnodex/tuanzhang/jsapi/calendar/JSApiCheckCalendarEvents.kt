/*
 * Tells the web page which of a given list of calendar event ids still exist. invoke first gives
 * up with NO_PERMISSION if either calendar permission is not already held. It then collects the
 * numeric ids from the eventIds array in the params. Next it requests both permissions and, once
 * they are granted, asks CalendarUtils.checkEvents for the matching ids. Results reach the page
 * through evaluateJS under the caller's identifier.
 */
package com.melnodex.tuanzhang.jsapi.calendar

import android.Manifest
import android.content.pm.PackageManager
import com.melnodex.tuanzhang.base.permission.PermissionCallback
import com.melnodex.tuanzhang.base.util.PermissionUtils
import com.melnodex.tuanzhang.jsbridge.JsApiContext
import com.melnodex.tuanzhang.jsbridge.JsApiHandler
import com.melnodex.tuanzhang.utils.calendar.CalendarUtils
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import org.json.JSONObject

class JSApiCheckCalendarEvents(funcName: String) : JsApiHandler(funcName) {


    override fun invoke(jsApiContext: JsApiContext, identifier: Long, params: String) {

        // With no fragment or no activity, the call returns without sending any answer to the
        // page.
        val fragment = jsApiContext.fragment?:return
        val context = fragment.activity?:return

        // `or` evaluates both checks, and a missing permission of either kind ends the call here
        // without a prompt.
        if ((PermissionUtils.checkPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) or
                (PermissionUtils.checkPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)) {
            mSuccess = false
            evaluateJS(jsApiContext, identifier, JsonFormatUtils.toJson(CalendarCheckResp(CalendarCheckResp.NO_PERMISSION, "无权限")))
            return
        }

        val eventIds = ArrayList<String>()

        val ids = JSONObject(params).optJSONArray("eventIds")
        if (ids != null && ids.length() > 0) {
            for (i in 0..ids.length()) {
                val id = ids.optString(i)
                if (id.isNotEmpty()) {
                    eventIds.add(id)
                }
            }
        }

        // Ids that don't parse as Long are dropped silently, so ["12", "abc"] becomes [12].
        val ids2 = eventIds.mapNotNull { s -> s.toLongOrNull() }

        fragment.requestPermissionWithCallback(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),object : PermissionCallback {
            override fun onRequestPermissionsResult(
                permissions: Array<out String>,
                grantResults: IntArray
            ) {
                // This follows the same rule as the other handlers: an empty result or any denied
                // permission gives NO_PERMISSION.
                val granted = if (grantResults.isEmpty()) false else grantResults.all { result -> result == PackageManager.PERMISSION_GRANTED }

                if (granted) {
                    try {
                        val events = CalendarUtils.checkEvents(fragment.requireContext(), ids2.toTypedArray())
                        mSuccess = true
                        evaluateJS(jsApiContext, identifier, JsonFormatUtils.toJson(CalendarCheckResp(CalendarCheckResp.OK, "", events)))
                    } catch (e: Exception) {

                        mSuccess  = false
                        // The error response leaves existEventIds null.
                        evaluateJS(jsApiContext, identifier, JsonFormatUtils.toJson(CalendarCheckResp(CalendarCheckResp.COMMON_ERROR, e.message)))
                    }
                } else {
                    mSuccess  = false
                    evaluateJS(jsApiContext, identifier, JsonFormatUtils.toJson(CalendarCheckResp(CalendarCheckResp.NO_PERMISSION, "无权限")))
                }
            }
        })



    }
}
