/*
 * Bridges a web page's add-event call to the device calendar. invoke parses the JSON params into a
 * CalendarInfo and asks for read and write calendar permission. Only inside the permission
 * callback does it insert the event through CalendarUtils. Each outcome goes back to the page
 * through evaluateJS under the same identifier: the CalendarUtils result, a COMMON_ERROR carrying
 * the exception message, or NO_PERMISSION.
 */
package com.melnodex.tuanzhang.jsapi.calendar

import android.Manifest
import android.content.pm.PackageManager
import com.melnodex.tuanzhang.base.permission.PermissionCallback
import com.melnodex.tuanzhang.jsbridge.JsApiContext
import com.melnodex.tuanzhang.jsbridge.JsApiHandler
import com.melnodex.tuanzhang.utils.calendar.CalendarInfo
import com.melnodex.tuanzhang.utils.calendar.CalendarUtils
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
class JSApiAddCalendarEvent(funcName: String) : JsApiHandler(funcName) {


    override fun invoke(jsApiContext: JsApiContext, identifier: Long, params: String) {
        // The params are parsed before the permission request so that the callback can capture the
        // result and use it later.
        val ci = JsonFormatUtils.fromJson(params, CalendarInfo::class.java)

        jsApiContext.fragment.requestPermissionWithCallback(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),object : PermissionCallback {
            override fun onRequestPermissionsResult(
                permissions: Array<out String>,
                grantResults: IntArray
            ) {
                // An empty result counts as denied, and both permissions must be granted, so
                // granting only read still yields NO_PERMISSION.
                val granted = if (grantResults.isEmpty()) false else grantResults.all { result -> result == PackageManager.PERMISSION_GRANTED }

                if (granted){
                    try {
                        val resp = CalendarUtils.addEvent(jsApiContext.fragment.requireActivity(), ci)
                        mSuccess = true
                        evaluateJS(jsApiContext,identifier, JsonFormatUtils.toJson(resp))
                    } catch (e : Exception) {
                        mSuccess = false
                        evaluateJS(jsApiContext,identifier, JsonFormatUtils.toJson(CalendarAddResp(CalendarAddResp.COMMON_ERROR, e.message, null)))
                    }
                } else {
                    mSuccess = false
                    evaluateJS(jsApiContext,identifier, JsonFormatUtils.toJson(CalendarAddResp(CalendarAddResp.NO_PERMISSION, "用户未授权", null)))
                }
            }
        })
    }
}
