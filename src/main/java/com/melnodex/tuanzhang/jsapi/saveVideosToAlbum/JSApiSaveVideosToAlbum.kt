/*
 * Bridges a web request to save videos into the device album, answering through the given
 * callback. The handler keeps the non-empty entries of the request's "videoUrls" array, then
 * requests permissions on the main thread through a helper bound to the context's fragment. Only
 * after permission is granted does it save the list with VideoUtils. Every outcome except an empty
 * list and a detached fragment ends in a JSON object whose "result" holds a
 * JSApiSaveImagesToAlbumResponse code.
 */
package com.melnodex.tuanzhang.jsapi.saveVideosToAlbum

import com.melnodex.tuanzhang.base.permission.OnRequestPermissionResultCallback
import com.melnodex.tuanzhang.base.permission.PermissionConstants
import com.melnodex.tuanzhang.base.permission.RuntimePermissionHelper
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.bridge.JsApiCallback
import com.melnodex.tuanzhang.bridge.JsApiHandler
import com.melnodex.tuanzhang.response.JSApiSaveImagesToAlbumResponse
import com.melnodex.tuanzhang.util.VideoUtils
import com.valdanor.pinduoduo.lifecycle2.LifecycleUtils
import com.valdanor.logger.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class JSApiSaveVideosToAlbum : JsApiHandler() {

    companion object {
        private const val TAG = "JSApiSaveVideosToAlbum"
    }

    override fun invoke(context: JSApiContext, request: JSONObject, callback: JsApiCallback) {
        val videoList = mutableListOf<String>()
        request.optJSONArray("videoUrls")?.let { urls ->
            for (i in 0 until urls.length()) {
                // Blank entries are dropped, so ["", "a.mp4"] leaves one URL to save.
                urls.getString(i).takeIf { !it.isNullOrEmpty() }?.let { videoList.add(it) }
            }
        }

        // A missing or empty array fails at once with null data and no "result" code, before any
        // permission prompt.
        if (videoList.isEmpty()) {
            callback.onCallback(false, null)
            return
        }

        // The fragment is read once so the permission request and the later save use the same
        // instance.
        val fragment = context.fragment
        GlobalScope.launch(Dispatchers.Main) {
            // The callback ignores requestCode, so 1000 only tags the request.
            val helper = RuntimePermissionHelper(fragment).setRequestCode(1000)
                .setCallback(object : OnRequestPermissionResultCallback {
                    override fun onRequestPermissionResult(
                        requestCode: Int,
                        permissionGranted: Boolean,
                        permanentlyDenied: Boolean
                    ) {
                        if (permissionGranted) {
                            GlobalScope.launch(Dispatchers.Main) {
                                val saved = VideoUtils.saveVideoList(fragment.requireContext(), videoList)
                                // If the fragment was detached while saving, the callback is never
                                // called.
                                if (!LifecycleUtils.isFragmentAdded(fragment)) {
                                    return@launch
                                }

                                Logger2.info(TAG, "finish save $saved")
                                if (saved) {
                                    saveSuccess(callback)
                                } else {
                                    saveFailed(JSApiSaveImagesToAlbumResponse.DOWNLOAD_FAILED, callback)
                                }
                            }
                        } else {
                            // Denial is reported the same way whether or not permanentlyDenied is
                            // set.
                            saveFailed(JSApiSaveImagesToAlbumResponse.PERMISSION_FAILED, callback)
                        }
                    }

                })

            helper.requestPermissions(*PermissionConstants.PERMISSIONS)
        }
    }

    private fun saveSuccess(callback: JsApiCallback) {
        callback.onCallback(true, JSONObject().apply {
            put("result", JSApiSaveImagesToAlbumResponse.SUCCESS)
        })
    }

    /**
     * The failure reply carries the error code under "result", matching the key used by
     * saveSuccess.
     */
    private fun saveFailed(errorCode: Int, callback: JsApiCallback) {
        callback.onCallback(
            false,
            JSONObject().apply {
                put("result", errorCode)
            }
        )
    }
}
