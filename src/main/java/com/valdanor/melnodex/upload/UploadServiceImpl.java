package com.valdanor.melnodex.upload;

import android.content.Context;

import com.melnodex.api.IUploadService;
import com.melnodex.api.UploadListener;

/**
 * Passes every call to FileUploadManager. Its argument order differs from this interface: the
 * flags and bucket come before the file path.
 */
public class UploadServiceImpl implements IUploadService {

    @Override
    public void asyncUploadFile(final Context context, final String fileName, final boolean deleteFlag,
                                final String bucket_id, final String key, final UploadListener callback) {
        FileUploadManager.uploadFile(context, deleteFlag, bucket_id, fileName, key, callback);
    }

    @Override
    public void asyncUploadImage(Context context, String filePath, boolean needsCompress, boolean needsThumbnail,
                                 String bucket_id, UploadListener callback) {
        FileUploadManager.uploadImage(context, needsCompress, needsThumbnail, bucket_id, filePath, callback);
    }

    /**
     * This overload sets needsThumbnail to false.
     */
    @Override
    public void asyncUploadImage(Context context, String filePath, boolean needsCompress, String bucket_id,
                                 UploadListener callback) {
        asyncUploadImage(context, filePath, needsCompress, false, bucket_id, callback);
    }
}
