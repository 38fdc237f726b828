/*
 * Holds the camera settings a capture session reads: preview and record sizes, frame rate, camera
 * id, focus, flash, mirror and rotation, plus the host Activity and a cache directory. Instances
 * come only from the nested Builder, whose constructor sets the defaults. After build, only the
 * activity and the camera id can be changed. Several getters return fixed values rather than
 * fields.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.app.Activity;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;

public class CameraConfig {
    private boolean fixedFocus;
    /**
     * Defaults to 1 from the Builder; setCameraId can change it after build.
     */
    private int cameraId;
    private boolean mirror;
    private int rotation;
    private boolean autoExposure;
    private boolean skipFlip;
    private boolean autoFocus = false;
    private boolean flashEnabled = false;
    private Resolution previewSize;
    private Resolution recordSize;
    private int orientation;
    /**
     * 0 unless set; getSpeed returns this same value.
     */
    private int previewFps;
    /**
     * Comes from the builder or from setActivity later; it may be null.
     */
    private Activity activity = null;
    private String cacheDir;

    /**
     * Copies every builder field, then clears the builder's Activity so the builder no longer
     * references it; a second build() from the same builder gets a null activity.
     */
    private CameraConfig(Builder builder) {
        this.previewFps = builder.previewFps;
        this.fixedFocus = builder.fixedFocus;
        this.mirror = builder.mirror;
        this.rotation = builder.rotation;
        this.cameraId = builder.cameraId;
        this.previewSize = builder.previewSize;
        this.recordSize = builder.recordSize;
        this.orientation = builder.orientation;
        this.autoExposure = builder.autoExposure;
        this.skipFlip = builder.skipFlip;
        this.autoFocus = builder.autoFocus;
        this.flashEnabled = builder.flashEnabled;
        this.activity = builder.activity;
        builder.activity = null;
        this.cacheDir = builder.cacheDir;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Activity getActivity() {
        return this.activity;
    }

    public void setActivity(Activity activity2) {
        this.activity = activity2;
    }

    public int getPreviewFps() {
        return this.previewFps;
    }

    public boolean isFixedFocus() {
        return this.fixedFocus;
    }

    public boolean isMirror() {
        return this.mirror;
    }

    public boolean isAutoExposure() {
        return this.autoExposure;
    }

    public int getRotation() {
        return this.rotation;
    }

    public int getCameraId() {
        return this.cameraId;
    }

    public void setCameraId(int id) {
        this.cameraId = id;
    }

    public Resolution getPreviewSize() {
        return this.previewSize;
    }

    public Resolution getRecordSize() {
        return this.recordSize;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public boolean isAutoFocus() {
        return this.autoFocus;
    }

    public boolean isFlashEnabled() {
        return this.flashEnabled;
    }

    /**
     * 0 hands preview frames on as direct byte buffers.
     */
    public int getCaptureDataType() {
        return 0;
    }

    /**
     * Returns false for every instance; no field backs it.
     */
    public boolean isRecordingHintEnabled() {
        return false;
    }

    /**
     * Returns false for every instance.
     */
    public boolean isPreviewCropEnabled() {
        return false;
    }

    /**
     * 0 lets the SDK choose the camera API; 1 and 2 force camera1 or camera2.
     */
    public int getForceCameraType() {
        return 0;
    }

    /**
     * Camera2 records with TEMPLATE_RECORD when true, else TEMPLATE_PREVIEW.
     */
    public boolean isRecordTemplate() {
        return true;
    }

    /**
     * Returns false for every instance.
     */
    public boolean isHdrEnabled() {
        return false;
    }

    /**
     * Whether picture frames are cut to the screen's aspect (CameraImageReader's picFitScreen).
     */
    public boolean getImageReaderConfig() {
        return false;
    }

    /**
     * Returns previewFps, the same value as getPreviewFps.
     */
    public int getSpeed() {
        return previewFps;
    }

    public String getCacheDir() {
        return this.cacheDir;
    }

    /**
     * Only preview fps, mirror, rotation, camera id, autofocus and preview size have setters;
     * every other field keeps its constructor default when built.
     */
    public static final class Builder {
        private boolean autoExposure;
        private boolean fixedFocus;
        private boolean mirror;
        private Resolution previewSize;
        private Resolution recordSize;
        private boolean skipFlip;
        private int  orientation;
        private int previewFps;
        private int rotation;
        private int cameraId;
        private boolean autoFocus;
        private boolean flashEnabled;
        private Activity activity;
        private String cacheDir;

        /**
         * Defaults are camera id 1, preview 1080x1920, record 1440x2560, auto exposure on, preview
         * fps 0, orientation and rotation 0, every other flag off, and no activity or cache dir.
         */
        public Builder() {
            this.orientation = 0;
            this.previewFps = 0;
            this.fixedFocus = false;
            this.mirror = false;
            this.rotation = 0;
            this.cameraId = 1;
            this.previewSize = new Resolution(1080, 1920);
            this.recordSize = new Resolution(1440, 2560);
            this.autoExposure = true;
            this.skipFlip = false;
            this.autoFocus = false;
            this.flashEnabled = false;
            this.activity = null;
            this.cacheDir = null;
        }

        /**
         * Logs each value set.
         */
        public Builder setPreviewFps(int previewFps) {
            this.previewFps = previewFps;
            Logger2.info("XCameraConfig", "previewFps : " + previewFps);
            return this;
        }

        public Builder setMirror(boolean mirror) {
            this.mirror = mirror;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }


        public Builder setCameraId(int cameraId) {
            this.cameraId = cameraId;
            return this;
        }


        public Builder setAutoFocus(boolean autoFocus) {
            this.autoFocus = autoFocus;
            return this;
        }

        public Builder setPreviewSize(Resolution size) {
            this.previewSize = size;
            return this;
        }
        /**
         * Each call makes a new CameraConfig from the builder's current values.
         */
        public CameraConfig build() {
            return new CameraConfig(this);
        }
    }
}
