/*
 * Holds the settings for one detection session, built through the nested Builder. The Builder
 * supplies defaults of 10000 for the timeout, "wallet" for the business type and 720x1280 for the
 * size, and it refuses to build unless both callbacks are set. Every field except the cache
 * directory is final once built. The cache directory starts null and is filled in afterwards with
 * setCacheDir; FaceDetectPresenter reads it before packing results.
 */
package com.valdanor.pinduoduo.faceantispoofing.config;

import com.valdanor.pinduoduo.faceantispoofing.callback.FaceAntiSpoofingCallback;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceStateCallback;

public class DetectConfig {

    /**
     * The builder never sets this, so it stays null until setCacheDir is called after build.
     */
    private String cacheDir;
    private final long timeout;
    private final FaceAntiSpoofingCallback baseCallback;
    private final String bizType;
    private final FaceStateCallback statusCallback;
    private final int width;
    private final int height;


    public static Builder builder() {
        return new Builder();
    }

    private DetectConfig(DetectConfig.Builder builder) {
        timeout = builder.timeout;
        baseCallback = builder.baseCallback;
        bizType = builder.bizType;
        statusCallback = builder.statusCallback;
        width = builder.width;
        height = builder.height;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public String getBizType() {
        return bizType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public FaceAntiSpoofingCallback getBaseCallback() {
        return baseCallback;
    }

    public FaceStateCallback getStatusCallback() {
        return statusCallback;
    }

    /**
     * Call this before results are packed; FaceDetectPresenter reports error 10020 instead of
     * zipping when this value is null or empty.
     */
    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static class Builder {
        private long timeout = 10000;
        private FaceAntiSpoofingCallback baseCallback;
        private String bizType = "wallet";
        private FaceStateCallback statusCallback;

        private int width = 720;

        private int height = 1280;


        public DetectConfig.Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public DetectConfig.Builder setBizType(String bizType) {
            this.bizType = bizType;
            return this;
        }

        public DetectConfig.Builder setBaseCallback(FaceAntiSpoofingCallback callback) {
            this.baseCallback = callback;
            return this;
        }

        public DetectConfig.Builder setStatusCallback(FaceStateCallback statusCallback) {
            this.statusCallback = statusCallback;
            return this;
        }

        /**
         * Sets both dimensions in one call; nothing here rejects zero or negative sizes.
         */
        public DetectConfig.Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * The status callback is checked first, so when both callbacks are missing the exception
         * names the status callback.
         */
        public DetectConfig build() {
            if (statusCallback == null) {
                throw new IllegalArgumentException("faceDetectStatusCallback can not be null!");
            }
            if (baseCallback == null) {
                throw new IllegalArgumentException("faceAntiSpoofingBaseCallback can not be null!");
            }
            return new DetectConfig(this);
        }
    }
}
