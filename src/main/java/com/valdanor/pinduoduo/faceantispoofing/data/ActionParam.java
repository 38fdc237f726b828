/*
 * Mutable holder for one detection run's parameters: salts for the image, video and zip, the flash
 * config, a score, the ordered action list and flags. Some accessors share a field under different
 * names. setSalt and setVideoSalt both write salt, setMinFaceRatio writes the score that
 * getThreshold reads, and getValue returns imageSalt. isRecording is derived from detectOnly
 * rather than stored.
 */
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
    /**
     * Starts as an empty list, so getActionList returns null only after setFrames(null).
     */
    private List<FaceAction> frames = new ArrayList<>();

    private FlashConfig config;
    private float score;
    private String imageSalt;
    private String zipSalt;
    private boolean flashEnabled;
    private boolean detectOnly;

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

    /**
     * Returns the stored list itself, so changes a caller makes to it are visible here.
     */
    public List<FaceAction> getActionList() {
        return frames;
    }

    public void setFrames(List<FaceAction> frames) {
        this.frames = frames;
    }

    public void setFlashConfig(FlashConfig config) {
        this.config = config;
    }

    public FlashConfig getFlashConfig() {
        return config;
    }

    public float getThreshold() {
        return score;
    }

    public void setMinFaceRatio(float score) {
        this.score = score;
    }

    /**
     * The digest's action types, in order.
     */
    public void setFasTypes(List<Integer> types) {
        // Replaces any earlier list, and a null types leaves it empty. The order of types is kept,
        // and each code goes through FaceAction.valueOf, so that method's handling of unknown
        // codes applies.
        frames = new ArrayList<>();
        if (types != null) {
            for (Integer type : types) {
                frames.add(FaceAction.valueOf(type));
            }
        }
    }

    /**
     * The image salt is the value the model's init params carry.
     */
    public String getValue() {
        return imageSalt;
    }

    public void setImageSalt(String imageSalt) {
        this.imageSalt = imageSalt;
    }

    public String getZipSalt() {
        return zipSalt;
    }

    public void setZipSalt(String zipSalt) {
        this.zipSalt = zipSalt;
    }

    /**
     * The video salt encrypts the recording.
     */
    public void setVideoSalt(String videoSalt) {
        // Writes the same field as setSalt, so whichever of the two is called last wins.
        this.salt = videoSalt;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public void setFlashEnabled(boolean flashEnabled) {
        this.flashEnabled = flashEnabled;
    }

    public void setDetectOnly(boolean detectOnly) {
        this.detectOnly = detectOnly;
    }

    /**
     * Only a full check records video; a detect-only run does not.
     */
    public boolean isRecording() {
        // detectOnly defaults to false, so recording is on unless setDetectOnly(true) has been
        // called.
        return !detectOnly;
    }
}
