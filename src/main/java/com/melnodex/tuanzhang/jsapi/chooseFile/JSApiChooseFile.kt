/*
 * Lets a web page pick one local file, copies it into the app cache, uploads it and reports the
 * result as a ChooseFileResp JSON. invoke reads the request and rejects a blank bucketTag;
 * chooseFile opens the system picker through the fragment and waits for the result callback. A
 * worker task then reads the provider metadata and copies the bytes with getFileInfo2 or
 * getFileInfo, chosen by an AB flag. When a copy is made, it goes to the upload service with a
 * loading bar shown, and the cached copy is deleted once the upload succeeds or fails. On a failed
 * lookup or copy, the helper has already answered the page itself, so the caller simply stops.
 */
package com.melnodex.tuanzhang.jsapi.chooseFile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import com.melnodex.api.IUploadService
import com.melnodex.api.UploadListener
import com.melnodex.tuanzhang.base.storage.TzAbConstants
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.bridge.JsApiCallback
import com.melnodex.tuanzhang.bridge.JsApiHandler
import com.melnodex.tuanzhang.entity.upload.UploadFileInfo
import com.melnodex.tuanzhang.webframe.LoadingBarHelper
import com.melnodex.tuanzhang.webframe.helper.ActivityResultCallback
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import com.valdanor.pinduoduo.executor.ThreadBiz
import com.valdanor.pinduoduo.executor.ThreadPoolManager
import com.valdanor.router.Router
import xmg.mobilebase.privacy.SensitiveApiGuard
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class JSApiChooseFile : JsApiHandler() {

    /**
     * The numeric codes are the first field of every ChooseFileResp sent back, and only OK is
     * paired with a success flag of true.
     */
    companion object {
        private const val TAG = "JSApiChooseFile"
        /**
         * Passed to startActivityForResultWithCallback and checked again in the callback, so a
         * result is processed only when it carries this code.
         */
        private const val REQ_CHOOSE_FILE_CODE = 1110
        private const val OK = 0
        private const val GENERAL_ERR = 1
        private const val NO_PERMISSION = 2
        private const val USER_CANCEL = 3
        private const val UPLOAD_FAIL = 4
        private const val FILE_SIZE_TOO_LARGE = 5

        /**
         * Subfolder of the app cache dir that holds the copied file until the upload listener
         * deletes it.
         */
        private const val CACHE_DIR = "chooseFileCache"
    }

    /**
     * Reads maxSize, fileTypes, bucketTag and cdnSign from the request and hands them to
     * chooseFile. For example,
     * {"maxSize":1048576,"fileTypes":["image/png","application/pdf"],"bucketTag":"b"} gives a 1
     * MiB limit and a list of two MIME types.
     */
    override fun invoke(
        context: JSApiContext,
        request: JSONObject,
        callback: JsApiCallback
    ) {
        // 5 * 1024 * 1024 = 5,242,880 bytes, used when the request has no maxSize; the L suffix
        // makes the product a Long to match optLong.
        val default = 5 * 1024 * 1024L
        val maxSize = request.optLong("maxSize", default)
        val fileTypeArray = request.optJSONArray("fileTypes")
        // optString yields an empty string when the key is absent, so a missing bucketTag also
        // fails the blank check below.
        val bucketTag = request.optString("bucketTag")
        val cdnSign = request.optBoolean("cdnSign")
        Logger2.info(TAG, "maxSize = $maxSize, mimeTypes = $fileTypeArray, bucketTag = $bucketTag, cdnSign = $cdnSign")
        // A blank bucket ends the call with false and null data, not a ChooseFileResp, and the
        // picker is never opened.
        if (bucketTag.isBlank()) {
            callback.onCallback(false, null)
            return
        }

        // A missing fileTypes array leaves this list empty, which means no MIME filter is added to
        // the picker intent.
        val fileTypeArrayList: MutableList<String> = ArrayList()
        if (fileTypeArray != null) {
            for (i in 0 until fileTypeArray.length()) {
                val type = fileTypeArray.optString(i)
                fileTypeArrayList.add(type)
            }
        }
        chooseFile(context, maxSize, fileTypeArrayList, bucketTag, cdnSign, callback)
    }

    /**
     * Builds an ACTION_GET_CONTENT intent for a single openable file and registers a callback that
     * checks the result, then queues the copy and upload on a worker thread.
     */
    private fun chooseFile(
        jsApiContext: JSApiContext,
        maxSize: Long,
        fileTypeArrayList: List<String>,
        bucketTag: String,
        cdnSign: Boolean,
        callback: JsApiCallback
    ) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        if (fileTypeArrayList.isNotEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, fileTypeArrayList.toTypedArray())
        }
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Asks the picker for content on the device, and the single selection means only
        // intent.data is read later.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        jsApiContext.fragment.startActivityForResultWithCallback(
            intent,
            REQ_CHOOSE_FILE_CODE,
            object : ActivityResultCallback {
                override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
                    // Every other outcome, such as a cancelled picker, a null intent, another
                    // request code or a fragment without context, lands in the else branch as
                    // USER_CANCEL.
                    if (requestCode == REQ_CHOOSE_FILE_CODE
                        && null != intent && resultCode == Activity.RESULT_OK && jsApiContext.fragment != null && jsApiContext.fragment.context != null
                    ) {
                        // The provider query and the copy of up to maxSize bytes run as a worker
                        // task on ThreadBiz.HX, not on the thread that delivered the result.
                        ThreadPoolManager.getInstance().postWorkTask(
                            ThreadBiz.HX,
                            "",
                            Runnable {
                                // A result with no data URI is treated as a cancel, the same code
                                // as the else branch.
                                if (intent.data == null) {
                                    Logger2.info(TAG, "no choose file")
                                    callback.onCallback(
                                        false,
                                        JSONObject(JsonFormatUtils.toJson(ChooseFileResp(USER_CANCEL, null, null, null)))
                                    )
                                } else {
                                    val fileData = intent.data!!
                                    val context = jsApiContext.fragment.context!!
                                    // With the flag on, getFileInfo2 tolerates missing size, MIME
                                    // type and name columns; with it off, getFileInfo answers
                                    // GENERAL_ERR for any missing column.
                                    val fileInfo: UploadFileInfo?
                                    if (TzAbConstants.isUploadFileNpeFixed()) {
                                        fileInfo =
                                            getFileInfo2(fileData, context, maxSize, callback)
                                    } else {
                                        fileInfo = getFileInfo(fileData, context, maxSize, callback)
                                    }
                                    // Null means the helper has already sent its own error code,
                                    // so returning here avoids a second callback.
                                    if (fileInfo == null) {
                                        return@Runnable
                                    }
                                    // The upload service is looked up through Router by the name
                                    // UploadService each time a file is uploaded.
                                    val uploadService: IUploadService =
                                        Router.build("UploadService").getGlobalService(
                                            IUploadService::class.java
                                        )
                                    // The loading bar shown here is hidden again in both listener
                                    // methods below.
                                    LoadingBarHelper.showLoading(jsApiContext.fragment, true)
                                    // Uploads the cached copy, not the provider URI, together with
                                    // the MIME type read from the provider.
                                    uploadService.asyncUploadFile(
                                        jsApiContext.fragment.context!!,
                                        bucketTag,
                                        cdnSign,
                                        fileInfo.filePath,
                                        fileInfo.fileType,
                                        object : UploadListener {
                                            override fun onUploadSuccess(remoteUrl: String) {
                                                Logger2.info(TAG, "remoteUrl=$remoteUrl")
                                                // A success callback with a blank URL is still
                                                // reported to the page as UPLOAD_FAIL.
                                                if (remoteUrl.isNullOrBlank()) {
                                                    callback.onCallback(
                                                        false,
                                                        JSONObject(
                                                            JsonFormatUtils.toJson(
                                                                ChooseFileResp(
                                                                    UPLOAD_FAIL,
                                                                    null,
                                                                    null,
                                                                    null
                                                                )
                                                            )
                                                        )
                                                    )
                                                } else {
                                                    // The success payload holds the remote URL, the
                                                    // cache path and the size taken from the provider
                                                    // metadata, not the length of the copy.
                                                    callback.onCallback(
                                                        true,
                                                        JSONObject(
                                                            JsonFormatUtils.toJson(
                                                                ChooseFileResp(
                                                                    OK,
                                                                    remoteUrl,
                                                                    fileInfo.filePath,
                                                                    fileInfo.fileSize
                                                                )
                                                            )
                                                        )
                                                    )
                                                }
                                                // The cached copy is deleted after the result is
                                                // sent, in both branches, so copies do not pile up
                                                // in chooseFileCache.
                                                SensitiveApiGuard.deleteFile(
                                                    File(fileInfo.filePath)
                                                )
                                                LoadingBarHelper.showLoading(
                                                    jsApiContext.fragment,
                                                    false
                                                )
                                            }

                                            // The service's errorCode and errorMsg are only
                                            // logged; the page always receives UPLOAD_FAIL.
                                            override fun onUploadFailed(
                                                errorCode: Int,
                                                errorMsg: String?
                                            ) {
                                                Logger2.info(TAG, "errorCode=$errorCode, errorMsg = $errorMsg")
                                                callback.onCallback(
                                                    false,
                                                    JSONObject(
                                                        JsonFormatUtils.toJson(
                                                            ChooseFileResp(
                                                                UPLOAD_FAIL,
                                                                null,
                                                                null,
                                                                null
                                                            )
                                                        )
                                                    )
                                                )
                                                // Same cleanup as the success path, so the cached
                                                // copy is removed however the upload ends.
                                                SensitiveApiGuard.deleteFile(
                                                    File(fileInfo.filePath)
                                                )
                                                LoadingBarHelper.showLoading(
                                                    jsApiContext.fragment,
                                                    false
                                                )
                                            }
                                        })
                                }
                            }
                        )
                    } else {
                        // Reached when the result fails the checks above; the page is told
                        // USER_CANCEL with no file data.
                        callback.onCallback(
                            false,
                            JSONObject(JsonFormatUtils.toJson(ChooseFileResp(USER_CANCEL, null, null, null)))
                        )
                    }
                }
            })
    }

    /**
     * Lenient metadata read: a missing size column skips the limit check, a missing or blank MIME
     * type becomes an empty string, and a blank display name falls back to the URI's last path
     * segment. It copies the stream into the cache and returns path, size and type, or it calls
     * the callback with an error code and returns null.
     */
    private fun getFileInfo2(
        fileData: Uri,
        context: Context,
        maxSize: Long,
        callback: JsApiCallback
    ): UploadFileInfo? {
        var filePath: String? = null
        // Stays 0 when the provider has no SIZE column, so that file passes the limit check and is
        // reported with size 0.
        var fileSize: Long = 0
        Logger2.info(TAG, "fileData=$fileData")

        val cursor: Cursor? = context.contentResolver.query(fileData, null, null, null, null)
        // A null cursor or one with no rows skips this block and ends in GENERAL_ERR at the
        // bottom.
        if (cursor != null && cursor.moveToFirst()) {
            val columnSizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (columnSizeIndex < 0) {
                Logger2.info(TAG, "columnSizeIndex < 0")
            } else {
                fileSize = cursor.getLong(columnSizeIndex)
                Logger2.info(TAG, "fileSize=$fileSize")
                // The comparison is strict: with the default limit, 5,242,880 bytes passes and
                // 5,242,881 bytes returns FILE_SIZE_TOO_LARGE.
                if (fileSize > maxSize) {
                    Logger2.info(TAG, "文件size过大")
                    // The toast tells the user directly, in addition to the error code sent to the
                    // page.
                    ToastUtil.show("选择的文件超过尺寸限制")
                    callback.onCallback(
                        false,
                        JSONObject(JsonFormatUtils.toJson(ChooseFileResp(FILE_SIZE_TOO_LARGE, null, null, null)))
                    )
                    return null
                }
            }

            val fileTypeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
            val fileType = if (fileTypeIndex < 0) {
                Logger2.info(TAG, "fileTypeIndex < 0")
                null
            } else {
                cursor.getString(fileTypeIndex)
            }

            // Null and blank types are both turned into an empty string, so the upload always gets
            // a non-null type from this path.
            val mimeType = if (fileType == null || fileType.isBlank()) {
                ""
            } else {
                fileType
            }

            var fileName: String? = null
            val fileNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            // If the DISPLAY_NAME column is missing, fileName stays null and the check inside the
            // try reports NO_PERMISSION.
            if (fileNameIndex >= 0) {
                fileName = cursor.getString(fileNameIndex)
                if (fileName.isNullOrBlank()) {
                    fileName = fileData.lastPathSegment
                }
            } else {
                Logger2.info(TAG, "fileNameIndex < 0")
            }
            // Any exception while opening, creating or copying the file is logged and reported as
            // GENERAL_ERR.
            try {
                val inputStream = context.contentResolver.openInputStream(fileData)
                // A null stream and a missing or blank name share one answer, NO_PERMISSION.
                if (inputStream == null || fileName == null || fileName.isBlank()) {
                    Logger2.info(TAG, "openInputStream NO_PERMISSION, filename= $fileName")
                    callback.onCallback(
                        false,
                        JSONObject(JsonFormatUtils.toJson(ChooseFileResp(NO_PERMISSION, null, null, null)))
                    )
                    return null
                }
                val cacheDir = context.cacheDir
                val cacheLocalDir = File(cacheDir, CACHE_DIR)
                // mkdirs creates the subfolder on first use and also any missing parent dirs.
                if (!cacheLocalDir.exists()) {
                    cacheLocalDir.mkdirs()
                }
                // only the last path part of the provider's name, so the copy stays in the cache dir
                val cacheFile = File(cacheLocalDir, File(fileName).name)
                // A file left under the same name is reused; FileOutputStream without append
                // truncates it, so the new bytes replace the old content.
                if (!cacheFile.exists()) {
                    cacheFile.createNewFile()
                }
                // Copies in 1 MiB chunks: a 2.5 MiB file takes reads of 1 MiB, 1 MiB and 0.5 MiB,
                // and a fourth read returns -1.
                val bytes = ByteArray(1 * 1024 * 1024)
                val fos = FileOutputStream(cacheFile)
                while (true) {
                    val byteOfRead = inputStream.read(bytes)
                    // read returns -1 only at end of stream; a read of 0 bytes would just write
                    // nothing and loop again.
                    if (byteOfRead == -1) {
                        break
                    }
                    fos.write(bytes, 0, byteOfRead)
                }
                inputStream.close()
                fos.close()
                Logger2.info(TAG, "close cursor")
                cursor.close()
                // Logs the real copied length, which can be compared with the provider size that
                // is returned below.
                Logger2.info(TAG, "copy file finish fileSize=" + cacheFile.length())
                filePath = cacheFile.absolutePath
                // fileSize is the provider's SIZE value, or 0 if the column was missing, not
                // cacheFile.length().
                return UploadFileInfo(
                    filePath = filePath,
                    fileSize = fileSize,
                    fileType = mimeType
                )
            } catch (e: Exception) {
                Logger2.error(TAG, Log.getStackTraceString(e))
                callback.onCallback(
                    false,
                    JSONObject(JsonFormatUtils.toJson(ChooseFileResp(GENERAL_ERR, null, null, null)))
                )
                return null
            }
        }
        // Only reached when the query gave no cursor or no first row.
        callback.onCallback(
            false,
            JSONObject(JsonFormatUtils.toJson(ChooseFileResp(GENERAL_ERR, null, null, null)))
        )
        return null
    }

    /**
     * Strict metadata read: a missing SIZE, MIME_TYPE or DISPLAY_NAME column each returns
     * GENERAL_ERR before any copy. Otherwise it applies the same size limit, copies the stream
     * into the cache and returns path, size and type.
     */
    private fun getFileInfo(
        fileData: Uri,
        context: Context,
        maxSize: Long,
        callback: JsApiCallback
    ): UploadFileInfo? {
        var filePath: String? = null
        // -1 is never returned, because a missing size column exits above before fileSize is used.
        var fileSize: Long = -1
        var fileType: String? = null
        var fileName: String? = null
        Logger2.info(TAG, "fileData=$fileData")
        val cursor: Cursor? = context.contentResolver.query(fileData, null, null, null, null)
        if (cursor != null && cursor.moveToFirst()) {
            val columnSizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            // Unlike getFileInfo2, a provider without a SIZE column is rejected here instead of
            // skipping the limit.
            if (columnSizeIndex < 0) {
                Logger2.info(TAG, "columnSizeIndex < 0")
                callback.onCallback(
                    false,
                    JSONObject(JsonFormatUtils.toJson(ChooseFileResp(GENERAL_ERR, null, null, null)))
                )
                return null
            }
            fileSize = cursor.getLong(columnSizeIndex)
            Logger2.info(TAG, "fileSize=$fileSize")
            // Same strict limit as getFileInfo2: only sizes above maxSize are rejected, with a
            // toast and FILE_SIZE_TOO_LARGE.
            if (fileSize > maxSize) {
                Logger2.info(TAG, "文件size过大")
                ToastUtil.show("选择的文件超过尺寸限制")
                callback.onCallback(
                    false,
                    JSONObject(JsonFormatUtils.toJson(ChooseFileResp(FILE_SIZE_TOO_LARGE, null, null, null)))
                )
                return null
            }
            val fileTypeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)
            if (fileTypeIndex < 0) {
                Logger2.info(TAG, "fileTypeIndex < 0")
                callback.onCallback(
                    false,
                    JSONObject(JsonFormatUtils.toJson(ChooseFileResp(GENERAL_ERR, null, null, null)))
                )
                return null
            }
            // The value is passed on as read; a null type is not turned into an empty string as in
            // getFileInfo2.
            fileType = cursor.getString(fileTypeIndex)
            val fileNameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            if (fileNameIndex < 0) {
                Logger2.info(TAG, "fileNameIndex < 0")
                callback.onCallback(
                    false,
                    JSONObject(JsonFormatUtils.toJson(ChooseFileResp(GENERAL_ERR, null, null, null)))
                )
                return null
            }
            fileName = cursor.getString(fileNameIndex)
            try {
            val inputStream = context.contentResolver.openInputStream(fileData)
            // Here only a null stream counts as NO_PERMISSION, since the name column was checked
            // above.
            if (inputStream == null) {
                Logger2.info(TAG, "openInputStream NO_PERMISSION")
                callback.onCallback(
                    false,
                    JSONObject(JsonFormatUtils.toJson(ChooseFileResp(NO_PERMISSION, null, null, null)))
                )
                return null
            }
            val cacheDir = context.cacheDir
            val cacheLocalDir = File(cacheDir, CACHE_DIR)
            if (!cacheLocalDir.exists()) {
                cacheLocalDir.mkdirs()
            }
            // only the last path part of the provider's name, so the copy stays in the cache dir
            val cacheFile = File(cacheLocalDir, File(fileName).name)
            if (!cacheFile.exists()) {
                cacheFile.createNewFile()
            }
            // Same 1 MiB chunked copy as getFileInfo2, ended by the -1 end-of-stream read.
            val bytes = ByteArray(1 * 1024 * 1024)
            val fos = FileOutputStream(cacheFile)
            while (true) {
                val byteOfRead = inputStream.read(bytes)
                if (byteOfRead == -1) {
                    break
                }
                fos.write(bytes, 0, byteOfRead)
            }
            inputStream.close()
            fos.close()
            Logger2.info(TAG, "close cursor")
            cursor.close()
            Logger2.info(TAG, "copy file finish fileSize=" + cacheFile.length())
            filePath = cacheFile.absolutePath
            // Returns the provider size and the raw MIME type string read from the cursor.
            return UploadFileInfo(
                filePath = filePath,
                fileSize = fileSize,
                fileType = fileType
            )
            } catch (e: Exception) {
                Logger2.error(TAG, Log.getStackTraceString(e))
                callback.onCallback(
                    false,
                    JSONObject(JsonFormatUtils.toJson(ChooseFileResp(GENERAL_ERR, null, null, null)))
                )
                return null
            }
        }
        // Logs whether the cursor was null or just empty before answering GENERAL_ERR.
        Logger2.info(TAG, "cursor is $cursor")
        callback.onCallback(
            false,
            JSONObject(JsonFormatUtils.toJson(ChooseFileResp(GENERAL_ERR, null, null, null)))
        )
        return null
    }
}
