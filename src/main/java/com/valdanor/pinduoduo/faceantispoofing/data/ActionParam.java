package com.valdanor.pinduoduo.faceantispoofing.data;

import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceAction;
import com.valdanor.pinduoduo.faceantispoofing.config.FlashConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * About: ActionParam
 */
public class ActionParam {

    private String frameId;
    private String videoPath;
    private String salt;
    private boolean live;
    private boolean success;
    private List<FaceAction> frames = new ArrayList<>();

    private FlashConfig config;
    private float score;

    public String getFrameId() {
        return frameId;
    }

    public void setFrameId(String frameId) {
        this.frameId = frameId;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<FaceAction> getFrames() {
        return frames;
    }

    public void setFrames(List<FaceAction> frames) {
        this.frames = frames;
    }

    public void setConfig(FlashConfig config) {
        this.config = config;
    }

    public FlashConfig getConfig() {
        return config;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
