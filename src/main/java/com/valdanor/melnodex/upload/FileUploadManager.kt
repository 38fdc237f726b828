/*
 * Starts asynchronous image and file uploads through GalerieService and reports each outcome to an
 * optional UploadListener. Both methods build a request whose callback captures the file path,
 * record it in uploadRequests under that path, then hand it to asyncUpload. When the service calls
 * the finish callback, the entry is removed. The listener then hears of success or failure, unless
 * the caller's context is already dead. Progress callbacks are ignored.
 */
package com.valdanor.melnodex.upload

import android.content.Context
import com.melnodex.api.UploadListener
import com.melnodex.tuanzhang.app.PddApp
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.common.upload.task2.PartUploadListener
import com.valdanor.pinduoduo.common.upload.task2.UploadListener as FileUploadListener
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse
import com.valdanor.pinduoduo.common.upload.entity.UploadReq
import com.valdanor.pinduoduo.common.upload.task.GalerieService
import com.valdanor.pinduoduo.lifecycle2.ActivityTracker
import java.util.concurrent.ConcurrentHashMap

/**
 * 文件上传
 */
object FileUploadManager {

  /**
   * In-flight requests keyed by file path, so at most one request per path is held; a new upload
   * of the same path replaces the earlier entry.
   */
  private val uploadRequests = ConcurrentHashMap<String, UploadReq>()

  @JvmStatic
  fun uploadImage(
    context: Context,
    resumable: Boolean,
    directUpload: Boolean,
    filePath: String,
    bucketTag: String,
    uploadListener: UploadListener?,
  ) {
    //上传图片
    val builder = ImageUploadRequest.Builder.newBuilder()
      .setFilePath(filePath)
      .setBucketTag(bucketTag)
      .setResumable(resumable)
      .setDirectUpload(directUpload)
      .setMimeType("image/jpeg")
    // Every image request is declared image/jpeg whatever the file holds, and carries the app
    // channel taken from PddApp.
    val uploadImgRequest = builder.setChannel(PddApp.get().channel)
      .setCallback(object : PartUploadListener {
        // Only logs. The listener hears the outcome only from onPartFinish.
        override fun onPartStart(req: ImageUploadRequest) {
          Logger2.info("FileUploadManager","start upload image: $filePath")
        }

        override fun onPartFinish(
          code: Int,
          errorMsg: String,
          req: ImageUploadRequest,
          response: ImageUploadResponse?
        ) {
          Logger2.info("FileUploadManager","end upload image = $filePath, errorCode = $code, errorMsg = $errorMsg")
          // Removes the entry only if the path still maps to this very request. Example: uploading
          // a.jpg twice stores request B over A; when A finishes, remove(a.jpg, A) leaves B in
          // place.
          uploadRequests.remove(filePath, req)
          // If the caller's context is dead, the result is dropped: the listener gets neither
          // success nor failure.
          if (ActivityTracker.isContextDead(context)) {
            return
          }
          // Success is decided by a non-null response alone, not by code; a null response reports
          // code and errorMsg as a failure.
          if (response == null) {
            uploadListener?.onUploadFailed(code, errorMsg)
          } else {
            uploadListener?.onUploadSuccess(response.url)
          }
        }

        override fun onPartProgress(currentSize: Long, totalSize: Long, req: ImageUploadRequest) {
        }

      }).build()
    // Stored before asyncUpload, so the entry exists by the time a finish callback tries to remove
    // it.
    uploadRequests[filePath] = uploadImgRequest
    GalerieService.getInstance().asyncUpload(uploadImgRequest)
  }

  @JvmStatic
  fun uploadFile(
    context: Context,
    resumable: Boolean,
    filePath: String,
    bucketTag: String,
    fileType: String,
    uploadListener: UploadListener?,
  ) {
    // Same flow as uploadImage, but with a caller-given fileType, no mime type or direct-upload
    // flag, and a plain String response.
    val uploadFileRequest = FileUploadRequest.Builder.newBuilder().setChannel(PddApp.get().channel)
      .setResumable(resumable)
      .setBucketTag(bucketTag)
      .setFileType(fileType)
      .setFilePath(filePath)
      .setCallback(object : FileUploadListener {
        override fun onStart(req: FileUploadRequest) {
          Logger2.info("FileUploadManager","start upload file $filePath")
        }

        override fun onFinish(
          code: Int,
          errorMsg: String,
          req: FileUploadRequest,
          response: String?
        ) {
          Logger2.info("FileUploadManager","end upload file = $filePath, errorCode = $code, errorMsg = $errorMsg")
          uploadRequests.remove(filePath, req)
          if (ActivityTracker.isContextDead(context)) {
            return
          }
          if (response == null) {       //上传失败
            uploadListener?.onUploadFailed(code, errorMsg)
          } else {
            // The raw response string is passed on as the success value.
            uploadListener?.onUploadSuccess(response)
          }
        }

        override fun onProgress(currentSize: Long, totalSize: Long, req: FileUploadRequest) {
        }

      }).build()
    uploadRequests[filePath] = uploadFileRequest
    GalerieService.getInstance().asyncUpload(uploadFileRequest)
  }

}
