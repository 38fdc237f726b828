package com.melnodex.tuanzhang.jsapi.takephoto

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import com.melnodex.api.IUploadService
import com.melnodex.api.UploadListener
import com.melnodex.tuanzhang.base.permission.OnRequestPermissionResultCallback
import com.melnodex.tuanzhang.base.permission.PermissionConstants
import com.melnodex.tuanzhang.base.permission.RuntimePermissionHelper
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.bridge.JsApiCallback
import com.melnodex.tuanzhang.bridge.JsApiHandler
import com.melnodex.tuanzhang.jsapi.videoRecording.VideoRecordResp
import com.melnodex.tuanzhang.webframe.LoadingBarHelper
import com.melnodex.tuanzhang.webframe.WebFrameResources
import com.melnodex.tuanzhang.webframe.helper.ActivityResultCallback
import com.valdanor.logger.Logger2
import com.valdanor.merchant.image_select.util.FileUriHelper
import com.valdanor.pinduoduo.appcontext.AppContext
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import com.valdanor.router.Router
import org.json.JSONObject
import java.io.File

/**
 * takePhoto: takes one picture with the system camera (after the CAMERA permission), uploads it
 * to the request's bucketTag and answers with its url. errorType: 0 ok, 1 failed, 2 no permission,
 * 3 cancelled, 4 upload failed, as for videoRecording.
 */
class JSApiTakePhoto : JsApiHandler() {
    companion object {
        private const val TAG = "JSApiTakePhoto"
        private const val REQ_CODE = 1120
        private const val OK = 0
        private const val GENERAL_ERR = 1
        private const val NO_PERMISSION = 2
        private const val USER_CANCEL = 3
        private const val UPLOAD_FAIL = 4
        private const val CACHE_DIR = "takePhoto"
    }

    override fun invoke(context: JSApiContext, request: JSONObject, callback: JsApiCallback) {
        val fragment = context.fragment
        if (fragment?.context == null) {
            callback.onCallback(false, JSONObject(JsonFormatUtils.toJson(VideoRecordResp(errorType = GENERAL_ERR))))
            return
        }
        val bucketTag = request.optString("bucketTag")
        val cdnSign = request.optBoolean("cdnSign")
        RuntimePermissionHelper(fragment)
            .setRequestCode(REQ_CODE)
            .setCallback(object : OnRequestPermissionResultCallback {
                override fun onRequestPermissionResult(requestCode: Int, granted: Boolean, permanentlyDenied: Boolean) {
                    if (granted) {
                        takePhoto(context, bucketTag, cdnSign, callback)
                    } else {
                        ToastUtil.show(WebFrameResources.WebFrameStrings.permissionDeniedTip)
                        callback.onCallback(false, JSONObject(JsonFormatUtils.toJson(VideoRecordResp(errorType = NO_PERMISSION))))
                    }
                }
            }).requestPermissions(*PermissionConstants.CAMERA)
    }

    private fun takePhoto(context: JSApiContext, bucketTag: String, cdnSign: Boolean, callback: JsApiCallback) {
        val fragment = context.fragment
        val cacheDir = File(fragment.requireContext().cacheDir, CACHE_DIR)
        cacheDir.mkdirs()
        val photo = File(cacheDir, System.currentTimeMillis().toString() + ".jpg")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        FileUriHelper.putFileUri(AppContext.getApplication(), intent, MediaStore.EXTRA_OUTPUT, photo, true)
        fragment.startActivityForResultWithCallback(intent, REQ_CODE, object : ActivityResultCallback {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                if (resultCode != Activity.RESULT_OK) {
                    val error = if (resultCode == Activity.RESULT_CANCELED) USER_CANCEL else GENERAL_ERR
                    callback.onCallback(false, JSONObject(JsonFormatUtils.toJson(VideoRecordResp(errorType = error))))
                    return
                }
                Logger2.info(TAG, "photo taken %s", photo)
                val uploadService = Router.build("UploadService").getGlobalService(IUploadService::class.java)
                LoadingBarHelper.showLoading(fragment, true)
                uploadService.asyncUploadFile(fragment.requireContext(), bucketTag, cdnSign, photo.absolutePath, "image/jpeg",
                    object : UploadListener {
                        override fun onUploadSuccess(url: String) {
                            LoadingBarHelper.showLoading(fragment, false)
                            val resp = if (url.isNullOrBlank()) VideoRecordResp(errorType = UPLOAD_FAIL) else VideoRecordResp(url, OK)
                            callback.onCallback(!url.isNullOrBlank(), JSONObject(JsonFormatUtils.toJson(resp)))
                        }

                        override fun onUploadFailed(errorCode: Int, errorMsg: String?) {
                            LoadingBarHelper.showLoading(fragment, false)
                            callback.onCallback(false, JSONObject(JsonFormatUtils.toJson(VideoRecordResp(errorType = UPLOAD_FAIL))))
                        }
                    })
            }
        })
    }
}
