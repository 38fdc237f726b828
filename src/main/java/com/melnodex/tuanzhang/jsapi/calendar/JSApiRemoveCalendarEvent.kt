/*
 * Removes one calendar event by id when the web page asks. invoke reads eventId from the JSON
 * params and, if it is not a whole number, rejects it with COMMON_ERROR before any permission
 * prompt. Otherwise it requests read and write calendar permission and calls
 * CalendarUtils.removeEvent in the callback. Every branch sets mSuccess and then answers the page
 * through evaluateJS with the same identifier.
 */
package com.melnodex.tuanzhang.jsapi.calendar

import android.Manifest
import android.content.pm.PackageManager
import com.melnodex.tuanzhang.base.permission.PermissionCallback
import com.melnodex.tuanzhang.jsbridge.JsApiContext
import com.melnodex.tuanzhang.jsbridge.JsApiHandler
import com.melnodex.tuanzhang.utils.calendar.CalendarUtils
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import org.json.JSONObject

class JSApiRemoveCalendarEvent(funcName: String) : JsApiHandler(funcName) {


    override fun invoke(jsApiContext: JsApiContext, identifier: Long, params: String) {

        // This shadows the string parameter, so from here on params refers to the parsed object.
        val params = JSONObject(params)
        val eventId = params.optString("eventId")

        // Values such as "abc" or "1.5" give null here and end in the error below, which echoes
        // the raw value in its message.
        val eventIdLong = eventId.toLongOrNull()
        if (eventIdLong == null) {
            mSuccess = false
            evaluateJS(jsApiContext,identifier, JsonFormatUtils.toJson(CalendarRemoveResp(CalendarRemoveResp.COMMON_ERROR, "eventId $eventId 无效")))
            return
        }

        jsApiContext.fragment.requestPermissionWithCallback(arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),object : PermissionCallback {
            override fun onRequestPermissionsResult(
                permissions: Array<out String>,
                grantResults: IntArray
            ) {
                val granted = if (grantResults.isEmpty()) false else grantResults.all { result -> result == PackageManager.PERMISSION_GRANTED }
                if (granted) {
                    try {
                        CalendarUtils.removeEvent(jsApiContext.fragment.requireActivity(), eventIdLong)
                        mSuccess = true
                        // The success response carries only OK and relies on the default empty
                        // errorInfo.
                        evaluateJS(jsApiContext,identifier, JsonFormatUtils.toJson(CalendarRemoveResp(CalendarRemoveResp.OK)))
                    } catch (e : Exception) {
                        mSuccess = false
                        evaluateJS(jsApiContext,identifier, JsonFormatUtils.toJson(CalendarRemoveResp(CalendarRemoveResp.COMMON_ERROR, e.message)))
                    }
                } else {
                    mSuccess = false
                    evaluateJS(jsApiContext,identifier, JsonFormatUtils.toJson(CalendarRemoveResp(CalendarRemoveResp.NO_PERMISSION, "用户未授权")))
                }
            }
        })


    }
}
