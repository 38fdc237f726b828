package com.melnodex.tuanzhang.app_flutter

import io.flutter.app.FlutterFragmentActivity
import io.flutter.plugin.common.MethodChannel

/**
 * One Flutter method-channel API: [getName] is the method name Flutter calls, T the request type
 * that the call's arguments are read into.
 */
interface IFlutterApi<T> {

    fun invoke(context: FlutterFragmentActivity, req: T, resultHandler: MethodChannel.Result)

    fun getName(): String
}
