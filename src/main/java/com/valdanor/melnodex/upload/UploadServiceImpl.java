/*
 * Implements IUploadService by handing uploads to FileUploadManager, which takes its arguments in
 * a different order. In that order, resumable and the file path come before the bucket tag.
 */
package com.valdanor.melnodex.upload;

import android.content.Context;

import com.melnodex.api.IUploadService;
import com.melnodex.api.UploadListener;

/**
 * Passes every call to FileUploadManager, with the arguments in the order the callers give them.
 */
public class UploadServiceImpl implements IUploadService {

    @Override
    public void asyncUploadFile(final Context context, final String bucketTag, final boolean resumable,
                                final String filePath, final String fileType, final UploadListener callback) {
        // bucketTag moves from second to fourth place here; swapping it with filePath would send
        // the path as the bucket and the bucket as the path.
        FileUploadManager.uploadFile(context, resumable, filePath, bucketTag, fileType, callback);
    }

    @Override
    public void asyncUploadImage(Context context, String bucketTag, boolean resumable, boolean directUpload,
                                 String filePath, UploadListener callback) {
        // The same reordering as for files applies, with directUpload passed through unchanged
        // between resumable and filePath.
        FileUploadManager.uploadImage(context, resumable, directUpload, filePath, bucketTag, callback);
    }

    /**
     * This overload sets directUpload to false.
     */
    @Override
    public void asyncUploadImage(Context context, String bucketTag, boolean resumable, String filePath,
                                 UploadListener callback) {
        asyncUploadImage(context, bucketTag, resumable, false, filePath, callback);
    }
}
