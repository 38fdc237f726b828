/*
 * Result of checking which calendar events exist, sent to the web page as JSON. equals and
 * hashCode are overridden so that the existEventIds array takes part by content.
 */
package com.melnodex.tuanzhang.jsapi.calendar

data class CalendarCheckResp(val errorCode : Int = OK,
                             val errorInfo : String? = "",
                             val existEventIds : Array<String>? = null) {

    // Arrays are compared and hashed by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The classes must match exactly, so an instance of a subclass never equals this one.
        if (javaClass != other?.javaClass) return false

        other as CalendarCheckResp

        if (errorCode != other.errorCode) return false
        if (errorInfo != other.errorInfo) return false
        // Two null arrays match, but a null array on only one side makes the objects unequal.
        if (existEventIds != null) {
            if (other.existEventIds == null) return false
            if (!existEventIds.contentEquals(other.existEventIds)) return false
        } else if (other.existEventIds != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = errorCode
        result = 31 * result + (errorInfo?.hashCode() ?: 0)
        // A null array contributes 0, which agrees with equals treating two null arrays as equal.
        result = 31 * result + (existEventIds?.contentHashCode() ?: 0)
        return result
    }

    companion object {
        const val OK = 0
        const val NO_PERMISSION = 1
        const val COMMON_ERROR = 2
    }
}
