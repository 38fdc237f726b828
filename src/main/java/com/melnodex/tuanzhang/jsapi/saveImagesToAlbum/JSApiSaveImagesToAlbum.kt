/*
 * Saves a list of image URLs from a JS request into the device album. `invoke` first checks for a
 * hosting activity. If there is none, it replies with `SAVE_FAILED`; otherwise it passes the
 * parsed URLs to `saveImgs`. `saveImgs` asks for storage permissions on the main thread. Once
 * permission is granted, it saves the images on the IO dispatcher. Every outcome goes through
 * `saveSuccess` or `saveFailed`, which send one status code to the callback.
 */
package com.melnodex.tuanzhang.jsapi.saveImagesToAlbum

import androidx.fragment.app.FragmentActivity
import com.melnodex.tuanzhang.base.permission.OnRequestPermissionResultCallback
import com.melnodex.tuanzhang.base.permission.PermissionConstants
import com.melnodex.tuanzhang.base.permission.RuntimePermissionHelper
import com.melnodex.tuanzhang.base.storage.ImageUtils
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.bridge.JsApiCallback
import com.melnodex.tuanzhang.bridge.JsApiHandler
import com.melnodex.tuanzhang.request.JSApiSaveImagesToAlbumRequest
import com.melnodex.tuanzhang.response.JSApiSaveImagesToAlbumResponse
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * 保存到相册
 */
class JSApiSaveImagesToAlbum : JsApiHandler() {
    /**
     * `JSONException` can arise when the serialized response string is turned into a `JSONObject`.
     */
    @Throws(JSONException::class)
    override fun invoke(context: JSApiContext, request: JSONObject, callback: JsApiCallback) {
        var fragment = context.fragment
        // A null fragment makes `activity` null through the safe call, so both cases take the
        // failure branch.
        var activity = fragment?.getActivity()
        if (activity == null) {
            val response = JSApiSaveImagesToAlbumResponse()
            response.result = JSApiSaveImagesToAlbumResponse.SAVE_FAILED
            callback.onCallback(true, JSONObject(JsonFormatUtils.toJson(response)))
            return
        }
        // If parsing yields null, `imageUrls` becomes null and is passed on as is to the save
        // step.
        val realRequest = JsonFormatUtils.fromJsonObject<JSApiSaveImagesToAlbumRequest>(
            request, JSApiSaveImagesToAlbumRequest::class.java
        )
        saveImgs(activity, realRequest?.imageUrls, callback)
    }

    /**
     * 保存图片
     */
    private fun saveImgs(activity: FragmentActivity, imageUrls: List<String>?, callback: JsApiCallback) {
        // The permission request is started from the main thread because it works with the
        // activity; the result arrives later through the callback.
        GlobalScope.launch(Dispatchers.Main) {
            var permissionHelper =
                RuntimePermissionHelper(activity).setRequestCode(1000)
                    .setCallback(object : OnRequestPermissionResultCallback {
                        // The `requestCode` argument is not checked, so every permission result
                        // reaches the same handling.
                        override fun onRequestPermissionResult(
                            requestCode: Int, granted: Boolean, permanentlyDenied: Boolean
                        ) {

                            if (granted) {
                                GlobalScope.launch(Dispatchers.Main) {
                                    // Saving is moved to the IO dispatcher; the Boolean result
                                    // comes back to the main coroutine before the reply is chosen.
                                    var savedSuccess = withContext(Dispatchers.IO) {
                                        return@withContext ImageUtils.saveImagesToAlbum(activity, imageUrls)
                                    }
                                    if (savedSuccess) {
                                        saveSuccess(callback)
                                    } else {
                                        // A false return from `saveImagesToAlbum` is reported as
                                        // `DOWNLOAD_FAILED`, not `SAVE_FAILED`.
                                        saveFailed(
                                            JSApiSaveImagesToAlbumResponse.DOWNLOAD_FAILED, callback
                                        )
                                    }
                                }
                            } else {
                                //没有授予权限时的处理
                                if (permanentlyDenied) {
                                    //permanentlyDenied：永久拒绝
                                    saveFailed(
                                        JSApiSaveImagesToAlbumResponse.PERMISSION_FAILED, callback
                                    )
                                } else {
                                    //用户拒绝权限
                                    saveFailed(
                                        JSApiSaveImagesToAlbumResponse.PERMISSION_FAILED, callback
                                    )
                                }
                            }
                        }
                    })
            // The spread operator passes the permission array as varargs; nothing is answered
            // until the callback above runs.
            permissionHelper.requestPermissions(*PermissionConstants.storagePermissions)

        }

    }

    /**
     * Builds a response carrying only the given status and sends it with the first callback
     * argument set to `true`, as every reply in this class does.
     */
    private fun saveFailed(status: Int, callback: JsApiCallback) {
        val response = JSApiSaveImagesToAlbumResponse()
        response.result = status
        callback.onCallback(true, JSONObject(JsonFormatUtils.toJson(response)))
    }

    /**
     * Reports `SUCCESS` in the same response format used for failures.
     */
    private fun saveSuccess(callback: JsApiCallback) {
        val response = JSApiSaveImagesToAlbumResponse()
        response.result = JSApiSaveImagesToAlbumResponse.SUCCESS
        callback.onCallback(true, JSONObject(JsonFormatUtils.toJson(response)))
    }
}
