/*
 * Result of a calendar remove call, sent to the page as JSON; it carries only a code and a
 * message.
 */
package com.melnodex.tuanzhang.jsapi.calendar

class CalendarRemoveResp(val errorCode : Int = OK,
                         val errorInfo : String? = "") {


    companion object {
        const val OK = 0
        const val NO_PERMISSION = 1
        const val COMMON_ERROR = 2
    }
}
