package com.melnodex.api;

import android.content.Context;

import com.valdanor.router.ModuleService;

/** File and image uploads ("UploadService"). */
public interface IUploadService extends ModuleService {

    void asyncUploadFile(Context context, String fileName, boolean deleteFlag, String bucketId, String key,
                         UploadListener callback);

    void asyncUploadImage(Context context, String filePath, boolean needsCompress, boolean needsThumbnail,
                          String bucketId, UploadListener callback);

    void asyncUploadImage(Context context, String filePath, boolean needsCompress, String bucketId,
                          UploadListener callback);
}
