package com.melnodex.tuanzhang.app_flutter

import com.google.gson.Gson
import com.melnodex.tuanzhang.app_flutter.flutter_api.FlutterAppInfo
import com.melnodex.tuanzhang.app_flutter.flutter_api.FlutterLog
import com.melnodex.tuanzhang.app_flutter.flutter_api.FlutterReportException
import com.melnodex.tuanzhang.app_flutter.flutter_api.FlutterSaveImage
import com.melnodex.tuanzhang.app_flutter.flutter_api.FlutterShare
import io.flutter.app.FlutterFragmentActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Dispatches the method channel's calls to the [IFlutterApi] of the same name; the call's
 * arguments are read into the API's request type through Gson.
 */
class FlutterBridge {

    private val apis: Map<String, IFlutterApi<*>> = listOf<IFlutterApi<*>>(
        FlutterAppInfo(), FlutterLog(), FlutterReportException(), FlutterSaveImage(), FlutterShare()
    ).associateBy { it.getName() }

    private val gson = Gson()

    fun handleMethodCall(activity: FlutterFragmentActivity, call: MethodCall, result: MethodChannel.Result) {
        @Suppress("UNCHECKED_CAST")
        val api = apis[call.method] as IFlutterApi<Any>? ?: return result.notImplemented()
        val req: Any = gson.fromJson(gson.toJson(call.arguments ?: emptyMap<String, Any>()), requestType(api))
        api.invoke(activity, req, result)
    }

    private fun requestType(api: IFlutterApi<*>): Type {
        val type = api.javaClass.genericInterfaces.first {
            it is ParameterizedType && it.rawType == IFlutterApi::class.java
        } as ParameterizedType
        return type.actualTypeArguments[0]
    }
}
