package com.melnodex.api;

import android.content.Context;

import com.valdanor.router.ModuleService;

/** File and image uploads ("UploadService"). */
public interface IUploadService extends ModuleService {

    void asyncUploadFile(Context context, String bucketTag, boolean resumable, String filePath, String fileType,
                         UploadListener callback);

    void asyncUploadImage(Context context, String bucketTag, boolean resumable, boolean directUpload,
                          String filePath, UploadListener callback);

    void asyncUploadImage(Context context, String bucketTag, boolean resumable, String filePath,
                          UploadListener callback);
}
