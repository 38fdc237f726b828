/*
 * Forwards a log line from Flutter, sent as the "log" call, to the native logger at the level it
 * names.
 */
package com.melnodex.tuanzhang.app_flutter.flutter_api

import com.melnodex.tuanzhang.app_flutter.IFlutterApi
import com.melnodex.tuanzhang.app_flutter.req.FlutterLogReq
import com.valdanor.logger.Logger2 as Logger
import io.flutter.app.FlutterFragmentActivity
import io.flutter.plugin.common.MethodChannel

class FlutterLog : IFlutterApi<FlutterLogReq> {

    override fun invoke(
        context: FlutterFragmentActivity,
        req: FlutterLogReq,
        resultHandler: MethodChannel.Result
    ) {
        // A null tag or message becomes an empty string. A null level, or any level other than the
        // five listed, matches no branch, and nothing is logged.
        val tag: String = req.tag ?: ""
        val msg: String = req.msg ?: ""
        when (req.level) {
            "verbose" -> {
                Logger.v(tag, msg)
            }
            "debug" -> {
                Logger.d(tag, msg)
            }
            "info" -> {
                Logger.i(tag, msg)
            }
            "warn" -> {
                Logger.w(tag, msg)
            }
            "error" -> {
                Logger.e(tag, msg)
            }
        }
    }

    override fun getName(): String {
        return "log"
    }
}
