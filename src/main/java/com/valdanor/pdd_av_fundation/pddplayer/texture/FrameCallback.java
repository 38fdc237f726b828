package com.valdanor.pdd_av_fundation.pddplayer.texture;

/**
 * The sizes a render pass works with: the view, the decoded video, the video's rotation and the
 * scale mode (1 fits the video inside the view, other values fill the view and crop).
 */
public class FrameCallback {
    private int viewWidth;
    private int viewHeight;
    private int videoWidth;
    private int videoHeight;
    private int rotation;
    private int scaleMode;

    public FrameCallback() {
    }

    public FrameCallback(FrameCallback other) {
        if (other != null) {
            viewWidth = other.viewWidth;
            viewHeight = other.viewHeight;
            videoWidth = other.videoWidth;
            videoHeight = other.videoHeight;
            rotation = other.rotation;
            scaleMode = other.scaleMode;
        }
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FrameCallback)) {
            return false;
        }
        FrameCallback o = (FrameCallback) obj;
        return viewWidth == o.viewWidth && viewHeight == o.viewHeight && videoWidth == o.videoWidth
                && videoHeight == o.videoHeight && rotation == o.rotation && scaleMode == o.scaleMode;
    }

    @Override
    public int hashCode() {
        return ((((viewWidth * 31 + viewHeight) * 31 + videoWidth) * 31 + videoHeight) * 31 + rotation) * 31 + scaleMode;
    }
}
