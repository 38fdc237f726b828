/*
 * Result of a calendar add call, returned to the web page as JSON; errorCode holds one of the
 * three companion codes.
 */
package com.melnodex.tuanzhang.jsapi.calendar

data class CalendarAddResp(val errorCode : Int = OK,
                           val errorInfo : String? = "",
                           val eventId : String?
) {
    companion object {
        const val OK = 0
        const val NO_PERMISSION = 1
        const val COMMON_ERROR = 2
    }
}
