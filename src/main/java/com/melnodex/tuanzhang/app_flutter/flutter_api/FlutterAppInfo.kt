/*
 * Answers the "appInfo" call with the test-environment flag, user agent and token, read from
 * PddApp on each call and returned to Flutter as a map.
 */
package com.melnodex.tuanzhang.app_flutter.flutter_api

import com.melnodex.tuanzhang.app_flutter.IFlutterApi
import com.melnodex.tuanzhang.app_flutter.req.FlutterEmptyReq
import com.melnodex.tuanzhang.app_flutter.resp.FlutterAppInfoResp
import com.melnodex.tuanzhang.app.PddApp
import com.google.gson.Gson
import com.valdanor.logger.Logger2 as Logger
import io.flutter.app.FlutterFragmentActivity
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.Type

class FlutterAppInfo : IFlutterApi<FlutterEmptyReq> {

    override fun invoke(
        context: FlutterFragmentActivity,
        req: FlutterEmptyReq,
        resultHandler: MethodChannel.Result
    ) {
        val isDebugMode = PddApp.get().isTestEnv
        val ua = PddApp.get().userAgent
        val token = PddApp.get().token
        val fluResp = FlutterAppInfoResp(isDebugMode, ua, token)
        // The response goes to JSON and back into a HashMap because the standard codec carries
        // maps and primitives, not arbitrary objects; Gson reads numbers in such a map as Double.
        val map = Gson().fromJson<HashMap<Any, Any>>(Gson().toJson(fluResp), java.util.HashMap::class.java as Type)
        // only the keys are logged, the map carries the token
        Logger.i("alex", "map keys = %s", map.keys)
        resultHandler.success(map)
    }

    override fun getName(): String {
        return "appInfo"
    }
}
