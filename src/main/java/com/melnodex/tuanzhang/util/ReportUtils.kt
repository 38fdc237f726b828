/*
 * Sends tracking events described by a ReportInfo and builds serial ids from a message type, the
 * server time and a random number.
 */
package com.melnodex.tuanzhang.util

import com.melvetor.android.common.netinfo.SecureRandomUtils
import com.melnodex.tuanzhang.entity.title.ReportInfo
import com.google.gson.JsonNull
import com.valdanor.pinduoduo.basekit.util.TimeUtil
import com.valdanor.tracking.EventTracker
import java.util.Locale

/**
 * ReportUtil
 */
object ReportUtils {

    @JvmStatic
    fun report(reportInfo: ReportInfo?) {
        if (reportInfo == null) {
            return
        }
        // A missing op defaults to "click".
        val op = reportInfo.op ?: "click"
        val reportBuilder = EventTracker.create()
                .withOp(op)
                .withPageSn(reportInfo.pageSn.toString())
                .withPageElSn(reportInfo.pageElSn.toString())
        val reportExtendInfo = reportInfo.reportExtendInfo
        if (reportExtendInfo != null) {
            val entrySet = reportExtendInfo.entrySet()
            for ((key1, value1) in entrySet) {
                val key = key1
                val value = value1
                // JSON null values are left out of the event rather than sent.
                if (value is JsonNull) {
                    continue
                }
                reportBuilder.put(key, value.asString)
            }
        }
        reportBuilder.report()
    }

    @JvmStatic
    fun buildSerialId(messageType: Int): String {
        return messageType.toString() + buildUniqueSuffix()
    }

    @JvmStatic
    fun buildUniqueSuffix(): String {
        val timeStr = TimeUtil.getServerTime().toString()
        // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, at most ten digits, so the padding
        // always yields exactly ten; buildSerialId(3) with server time t and random 42 gives
        // "3_t_0000000042".
        val salt = String.format(Locale.US, "%010d", SecureRandomUtils.getInstance().nextInt(Integer.MAX_VALUE))
        return "_$timeStr" + "_$salt"
    }
}
