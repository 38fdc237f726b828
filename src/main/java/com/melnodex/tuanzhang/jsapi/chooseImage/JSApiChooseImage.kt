package com.melnodex.tuanzhang.jsapi.chooseImage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.melnodex.api.IUploadService
import com.melnodex.api.UploadListener
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.bridge.JsApiCallback
import com.melnodex.tuanzhang.bridge.JsApiHandler
import com.melnodex.tuanzhang.webframe.LoadingBarHelper
import com.melnodex.tuanzhang.webframe.helper.ActivityResultCallback
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import com.valdanor.router.Router
import org.json.JSONObject
import java.io.File

/**
 * chooseImage: picks up to maxCount (default 9) images, or videos too when mediaType is "mix"
 * ("video" for videos only), uploads each to bucketTag and answers with their urls, split into
 * imageUrls and videoUrls. A cancelled pick or a failed upload answers false with empty lists.
 */
class JSApiChooseImage : JsApiHandler() {
    companion object {
        private const val TAG = "JSApiChooseImage"
        private const val REQ_CODE = 1130
        private const val CACHE_DIR = "chooseImage"
    }

    override fun invoke(context: JSApiContext, request: JSONObject, callback: JsApiCallback) {
        val fragment = context.fragment
        if (fragment?.context == null) {
            callback.onCallback(false, JSONObject(JsonFormatUtils.toJson(RemoteFilesUrls())))
            return
        }
        val maxCount = request.optInt("maxCount", 9)
        val mediaType = request.optString("mediaType", "image")
        val bucketTag = request.optString("bucketTag")
        val cdnSign = request.optBoolean("cdnSign")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        when (mediaType) {
            "video" -> intent.type = "video/*"
            "mix" -> {
                intent.type = "*/*"
                intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            }
            else -> intent.type = "image/*"
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
        fragment.startActivityForResultWithCallback(intent, REQ_CODE, object : ActivityResultCallback {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                val uris = if (resultCode == Activity.RESULT_OK && data != null) pickedUris(data).take(maxCount) else emptyList()
                if (uris.isEmpty()) {
                    callback.onCallback(false, JSONObject(JsonFormatUtils.toJson(RemoteFilesUrls())))
                    return
                }
                LoadingBarHelper.showLoading(fragment, true)
                uploadAll(fragment.requireContext(), uris, bucketTag, cdnSign) { images, videos ->
                    LoadingBarHelper.showLoading(fragment, false)
                    val ok = images.size + videos.size == uris.size
                    val result = if (ok) RemoteFilesUrls(images.toTypedArray(), videos.toTypedArray()) else RemoteFilesUrls()
                    callback.onCallback(ok, JSONObject(JsonFormatUtils.toJson(result)))
                }
            }
        })
    }

    private fun pickedUris(data: Intent): List<Uri> {
        val clip = data.clipData
        if (clip != null) {
            return (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        }
        return listOfNotNull(data.data)
    }

    /** Uploads one file after another; done gets the urls of those that uploaded. */
    private fun uploadAll(
        context: Context, uris: List<Uri>, bucketTag: String, cdnSign: Boolean,
        done: (List<String>, List<String>) -> Unit
    ) {
        val images = ArrayList<String>()
        val videos = ArrayList<String>()
        val uploadService = Router.build("UploadService").getGlobalService(IUploadService::class.java)
        fun next(index: Int) {
            if (index == uris.size) {
                done(images, videos)
                return
            }
            val mimeType = context.contentResolver.getType(uris[index]) ?: "image/jpeg"
            val file = copyToCache(context, uris[index], index)
            if (file == null) {
                next(index + 1)
                return
            }
            uploadService.asyncUploadFile(context, bucketTag, cdnSign, file.absolutePath, mimeType, object : UploadListener {
                override fun onUploadSuccess(url: String) {
                    if (!url.isNullOrBlank()) {
                        if (mimeType.startsWith("video")) videos.add(url) else images.add(url)
                    }
                    next(index + 1)
                }

                override fun onUploadFailed(errorCode: Int, errorMsg: String?) {
                    Logger2.warn(TAG, "upload failed %d %s", errorCode, errorMsg)
                    next(index + 1)
                }
            })
        }
        next(0)
    }

    private fun copyToCache(context: Context, uri: Uri, index: Int): File? {
        return try {
            val dir = File(context.cacheDir, CACHE_DIR)
            dir.mkdirs()
            val file = File(dir, "${System.currentTimeMillis()}_$index")
            context.contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file
        } catch (e: Exception) {
            Logger2.warn(TAG, "copy %s failed: %s", uri, e)
            null
        }
    }
}
