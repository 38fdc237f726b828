/*
 * Records a video with the system camera app at a web page's request, uploads the file and reports
 * either a download URL or an error code back to the page. invoke checks the request, then
 * requests camera and microphone permission from a Default-dispatcher coroutine. Only a grant
 * leads to takeVideo, which prepares a cache file and launches the capture intent. After a
 * RESULT_OK it uploads the file on the IO dispatcher. Failures reach the page through the callback
 * as VideoRecordResp error types.
 */
package com.melnodex.tuanzhang.jsapi.videoRecording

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
import com.melnodex.tuanzhang.webframe.LoadingBarHelper
import com.melnodex.tuanzhang.webframe.WebFrameResources
import com.melnodex.tuanzhang.webframe.helper.ActivityResultCallback
import com.valdanor.logger.Logger2 as Logger
import com.valdanor.merchant.image_select.util.FileUriHelper
import com.valdanor.pinduoduo.appcontext.AppContext
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import com.valdanor.logger.Logger2
import com.valdanor.router.Router
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

class JSApiVideoRecording : JsApiHandler() {
    companion object {
        private const val TAG = "JSApiVideoRecording"
        /**
         * Used both as the permission request code and as the request code passed with the capture
         * intent.
         */
        private const val REQ_CODE = 1000
        /**
         * Upper bound on the duration, in seconds because it is passed as EXTRA_DURATION_LIMIT:
         * 3600 * 24 = 86400, one day. It is also the default when the request omits time.
         */
        private const val MAX_TIME_LIMIT = 3600 * 24

        //回调错误编号，0:成功，1:获取失败，2:没有权限，3:用户取消，4:上传失败
        private const val OK = 0

        // general error
        private const val GENERAL_ERR = 1
        private const val NO_PERMISSION = 2
        private const val USER_CANCEL = 3
        private const val UPLOAD_FAIL = 4

        //缓存目录
        private const val CACHE_DIR = "videoRecording"
    }

    override fun invoke(context: JSApiContext, request: JSONObject, callback: JsApiCallback) {
        //请求参数
        if (context.fragment == null || context.fragment.context == null) {
            // Both fields are left null here, unlike the later failures, which set an errorType.
            callback.onCallback(false, JSONObject(JsonFormatUtils.toJson(VideoRecordResp())))
            return
        }
        // 录像最长时间, 默认值为最长时间
        val time = request.optDouble("time", MAX_TIME_LIMIT.toDouble()).toInt()
        // 录像质量 ，范围0-1, 默认为0
        val quality = request.optInt("quality", 0)
        // 视频文件上传的对象存储标记
        val bucketTag = request.optString("bucketTag")
        // 上传视频是否需要走cdn加速
        val cdnSign = request.optBoolean("cdnSign")

        // time is read as a double and truncated, so 90.9 becomes 90; any value over 86400 is
        // rejected before permissions are requested.
        if (time > MAX_TIME_LIMIT) {
            Logger2.info(TAG, "maxSize is too large, it is value is " + time)
            callback.onCallback(false, JSONObject(JsonFormatUtils.toJson(VideoRecordResp(errorType = GENERAL_ERR))))
            return
        }

        Logger2.info(
            TAG,
            "time = " + time + ", quality = " + quality + ", bucketTag = " + bucketTag + ", cdnSign = " + cdnSign
        )

        // The permission helper is built and started inside a Default-dispatcher coroutine, and
        // its result callback decides whether recording goes ahead.
        GlobalScope.launch(Dispatchers.Default) {
            RuntimePermissionHelper(context.fragment)
                .setRequestCode(REQ_CODE)
                .setCallback(object : OnRequestPermissionResultCallback {
                    override fun onRequestPermissionResult(
                        requestCode: Int,
                        granted: Boolean,
                        shouldShowRationale: Boolean
                    ) {
                        // Both denial branches show the same toast and report NO_PERMISSION; the
                        // rationale flag only changes the log line.
                        if (granted) {
                            Logger2.info(TAG, "permission.granted")
                            takeVideo(context, time, quality, bucketTag, cdnSign, callback)
                        } else if (shouldShowRationale) {
                            Logger2.info(TAG, "permission.shouldShowRequestPermissionRationale")
                            ToastUtil.show(WebFrameResources.WebFrameStrings.permissionDeniedTip)
                            callback.onCallback(false, JSONObject(JsonFormatUtils.toJson(VideoRecordResp(errorType = NO_PERMISSION))))
                        } else {
                            Logger2.info(TAG, "permission.not granted")
                            ToastUtil.show(WebFrameResources.WebFrameStrings.permissionDeniedTip)
                            callback.onCallback(false, JSONObject(JsonFormatUtils.toJson(VideoRecordResp(errorType = NO_PERMISSION))))
                        }
                    }
                }).requestPermissions(*PermissionConstants.CAMERA, *PermissionConstants.RECORD_AUDIO)
        }
    }

    /**
     * Called only after both permissions are granted. It reads the fragment's context with !!, so
     * the fragment must still be attached. It prepares the output file, launches the capture
     * intent and uploads the recording once the capture activity returns RESULT_OK.
     */
    fun takeVideo(
        jsApiContext: JSApiContext,
        time: Int,
        quality: Int,
        bucketTag: String,
        cdnSign: Boolean,
        callback: JsApiCallback
    ) {
        //创建文件保存地址
        val timestamp = System.currentTimeMillis().toString()

        // Each recording gets its own file in the cache subfolder, named by the current
        // millisecond timestamp plus .mp4.
        val cacheDir = File(jsApiContext.fragment.context!!.cacheDir, CACHE_DIR)
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        val videoName = timestamp + ".mp4"
        val videoPath = cacheDir.absolutePath + File.separator + videoName
        // videoDir is the same folder as cacheDir, so this check only matters if the first mkdirs
        // left it missing. A false result from mkdirs is only logged, while a thrown exception
        // ends the call with GENERAL_ERR.
        val videoDir = File(videoPath).parentFile
        if (videoDir != null) {
            try {
                if (!videoDir.exists()) {
                    val createDirResult = videoDir.mkdirs()
                    Logger2.info(TAG, "createDirResult = $createDirResult")
                }
            } catch (e: Exception) {
                Logger.warn(TAG, "createDir error", e)
                callback.onCallback(
                    false,
                    JSONObject(JsonFormatUtils.toJson(VideoRecordResp(errorType = GENERAL_ERR)))
                )
                return
            }
        }

        //调用系统录制视频
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        //质量0~1
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, quality)
        // EXTRA_DURATION_LIMIT is in seconds; quality goes straight through as
        // EXTRA_VIDEO_QUALITY.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, time)
        // Puts a URI for the target file under EXTRA_OUTPUT, where the capture app writes the
        // recording, so videoPath is the file uploaded later.
        FileUriHelper.putFileUri(
            AppContext.getApplication(),
            intent,
            MediaStore.EXTRA_OUTPUT,
            File(videoPath),
            true
        )

        // Starts the capture with REQ_CODE; the outcome arrives in the anonymous
        // ActivityResultCallback below.
        jsApiContext.fragment.startActivityForResultWithCallback(
            intent,
            REQ_CODE,
            object : ActivityResultCallback {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    // A cancel maps to USER_CANCEL and any code other than cancel or OK maps to
                    // GENERAL_ERR; both return before any upload.
                    when (resultCode) {
                        //用户取消
                        Activity.RESULT_CANCELED -> {
                            callback.onCallback(
                                false,
                                JSONObject(JsonFormatUtils.toJson(VideoRecordResp(errorType = USER_CANCEL)))
                            )
                            return
                        }
                        //拍摄完毕
                        Activity.RESULT_OK -> {
                        }
                        else -> {
                            callback.onCallback(
                                false,
                                JSONObject(JsonFormatUtils.toJson(VideoRecordResp(errorType = GENERAL_ERR)))
                            )
                            return
                        }
                    }

                    // The upload runs on the IO dispatcher. The loading bar is shown before it
                    // starts and hidden in both listener outcomes, after the callback fires.
                    GlobalScope.launch(Dispatchers.IO) {
                        // The upload service is looked up by name through Router each time a
                        // recording finishes.
                        val uploadService =
                            Router.build("UploadService")
                                .getGlobalService(IUploadService::class.java)
                        LoadingBarHelper.showLoading(jsApiContext.fragment, true)
                        // Sends the file at videoPath as video/mp4 to the storage named by
                        // bucketTag, passing cdnSign through from the request.
                        uploadService.asyncUploadFile(
                            jsApiContext.fragment.context!!,
                            bucketTag,
                            cdnSign,
                            videoPath,
                            "video/mp4",
                            object : UploadListener {
                                override fun onUploadSuccess(url: String) {
                                    // A success with a null or blank URL is still reported to the
                                    // page as UPLOAD_FAIL.
                                    if (url.isNullOrBlank()) {
                                        callback.onCallback(
                                            false,
                                            JSONObject(JsonFormatUtils.toJson(VideoRecordResp(errorType = UPLOAD_FAIL)))
                                        )
                                    } else {
                                        callback.onCallback(
                                            true,
                                            JSONObject(JsonFormatUtils.toJson(VideoRecordResp(url, OK)))
                                        )
                                    }
                                    LoadingBarHelper.showLoading(
                                        jsApiContext.fragment,
                                        false
                                    )
                                }

                                // errorCode and errorMsg are not passed on; the page only sees
                                // UPLOAD_FAIL.
                                override fun onUploadFailed(errorCode: Int, errorMsg: String?) {
                                    callback.onCallback(
                                        false,
                                        JSONObject(JsonFormatUtils.toJson(VideoRecordResp(errorType = UPLOAD_FAIL)))
                                    )
                                    LoadingBarHelper.showLoading(
                                        jsApiContext.fragment,
                                        false
                                    )
                                }
                            })
                    }
                }
            })
    }
}
