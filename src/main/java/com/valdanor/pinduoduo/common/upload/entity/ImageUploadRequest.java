package com.valdanor.pinduoduo.common.upload.entity;

import com.valdanor.pinduoduo.common.upload.task2.PartUploadListener;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes;

/**
 * An image upload: a file path or the image bytes, the processing asked for, and what the upload
 * found in the image's EXIF data.
 */
public class ImageUploadRequest extends UploadReq {

    private PartUploadListener partUploadListener;
    private byte[] imageBytes;
    private String authType;
    private String channel;
    private ImageProcessParams imageOperation;
    private UploadTypes.UploadKind uploadKind;
    private boolean urlWidthHeight;
    private boolean enableUseMogrOperation;
    private int uploadMode;
    private boolean exifChecked;
    private boolean sensitive;
    private String exifInfo;

    private ImageUploadRequest() {
        speedLimitKB = 0L;
        maxRetryCount = 3;
    }

    public PartUploadListener getPartUploadListener() {
        return partUploadListener;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public String getAuthType() {
        return authType;
    }

    public ImageProcessParams getImageOperation() {
        return imageOperation;
    }

    /**
     * null for a plain image; AVA_TAR_IMAGE sends the image as base64 JSON.
     */
    public UploadTypes.UploadKind getUploadKind() {
        return uploadKind;
    }

    public boolean getUrlWidthHeight() {
        return urlWidthHeight;
    }

    public boolean isUseMogr() {
        return enableUseMogrOperation;
    }

    public void setEnableUseMogrOperation(boolean enableUseMogrOperation) {
        this.enableUseMogrOperation = enableUseMogrOperation;
    }

    public void setUploadMode(int uploadMode) {
        this.uploadMode = uploadMode;
    }

    public String getImageOperationType() {
        return String.valueOf(uploadMode);
    }

    public void setExifChecked(boolean exifChecked) {
        this.exifChecked = exifChecked;
    }

    public boolean isGetExifSuccess() {
        return exifChecked;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public boolean isExifSensitive() {
        return sensitive;
    }

    public void setExifInfo(String exifInfo) {
        this.exifInfo = exifInfo;
    }

    public String getSensitiveExifInfo() {
        return exifInfo;
    }

    public static class Builder {
        private final ImageUploadRequest request = new ImageUploadRequest();

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setFilePath(String filePath) {
            request.filePath = filePath;
            return this;
        }

        public Builder setBucketTag(String bucketTag) {
            request.bucketTag = bucketTag;
            return this;
        }

        public Builder setResumable(boolean resumable) {
            request.resumable = resumable;
            return this;
        }

        public Builder setDirectUpload(boolean directUpload) {
            request.directUpload = directUpload;
            return this;
        }

        public Builder setMimeType(String mediaType) {
            request.mediaType = mediaType;
            return this;
        }

        public Builder setChannel(String channel) {
            request.channel = channel;
            return this;
        }

        public Builder setCallback(PartUploadListener listener) {
            request.partUploadListener = listener;
            return this;
        }

        public ImageUploadRequest build() {
            return request;
        }
    }
}
