/*
 * Holds the settings of one face liveness check as final fields copied from a Builder, which
 * starts every value at a default and lets callers override only some of them. A caller chains the
 * Builder setters, then calls build, and the resulting Config is read through its getters.
 * Timeout, retry count, action count, debug mode and the action list have no setter, so every
 * Config carries the Builder defaults for them: 10000 ms, 5 retries, 3 actions, debug off and an
 * empty list.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Config {

    private final long timeoutMillis;
    private final ResultCallback callback;
    private final int maxRetry;
    private final int actionCount;
    private final List<Integer> actions;
    private final String bizId;
    private final boolean enableVideo;
    private final Map<String, String> extraInfo;
    private final String bizType;
    private final boolean skipLiveness;
    private final boolean debugMode;
    /**
     * Neither is set by the Builder: the video upload never blocks the result and no dialog code
     * finishes the check without a dialog.
     */
    private final boolean videoUploadBlocking = false;
    private final List<Integer> blockDialogCodes = new ArrayList<>();

    /**
     * Copies references, not contents: extraInfo and actions are the same map and list objects the
     * Builder held, so later changes to a map passed to setExtraInfo show in getExtraInfo.
     */
    protected Config(Builder builder) {
        this.timeoutMillis = builder.timeoutMillis;
        this.callback = builder.callback;
        this.maxRetry = builder.maxRetry;
        this.actionCount = builder.actionCount;
        this.bizId = builder.bizId;
        this.enableVideo = builder.enableVideo;
        this.bizType = builder.bizType;
        this.extraInfo = builder.extraInfo;
        this.skipLiveness = builder.skipLiveness;
        this.debugMode = builder.debugMode;
        this.actions = builder.actions;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public int getActionCount() {
        return actionCount;
    }

    public String getBizId() {
        return bizId;
    }

    public boolean isEnableVideo() {
        return enableVideo;
    }

    public String getBizType() {
        return bizType;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public List<Integer> getActions() {
        return actions;
    }

    public boolean isSkipLiveness() {
        return skipLiveness;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isVideoUploadBlocking() {
        return videoUploadBlocking;
    }

    public List<Integer> getBlockDialogCodes() {
        return blockDialogCodes;
    }

    public ResultCallback getCallback() {
        return callback;
    }

    /**
     * Fields start at their defaults, and each setter overwrites one field and returns this for
     * chaining. build can be called more than once, each time giving a new Config from the current
     * values.
     */
    public static class Builder {

        /**
         * 10 * 1000L gives 10000 milliseconds, and the L suffix makes the product a long.
         */
        private long timeoutMillis = 10 * 1000L;
        private int maxRetry = 5;
        private ResultCallback callback;
        private int actionCount = 3;
        private String bizId = "";
        private boolean enableVideo = true;
        private String bizType = "wallet";
        private Map<String, String> extraInfo = new HashMap<>();
        /**
         * skipLiveness and debugMode start as false because they are uninitialized booleans.
         */
        private boolean skipLiveness;
        private boolean debugMode;
        private List<Integer> actions = new ArrayList<>();

        public Builder setBizId(String bizId) {
            this.bizId = bizId;
            return this;
        }

        public Builder setEnableVideo(boolean enableVideo) {
            this.enableVideo = enableVideo;
            return this;
        }

        public Builder setBizType(String bizType) {
            this.bizType = bizType;
            return this;
        }

        public Builder setCallback(ResultCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setExtraInfo(Map<String, String> extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Builder setSkipLiveness(boolean skipLiveness) {
            this.skipLiveness = skipLiveness;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
