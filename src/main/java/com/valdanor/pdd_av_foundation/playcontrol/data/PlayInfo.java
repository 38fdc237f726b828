/*
 * Holds the settings for one playback request: identifiers, four lists of candidate BitStreams
 * (H.264 and H.265, each plain and RTC), codec and RTC switches, assorted flags and the raw
 * play-info JSON. Instances are made only through the nested PlayInfoBuilder, whose values the
 * private constructor copies once at build time. PlayInfo keeps a reference to that builder, so
 * getBuilder hands back the same mutable object. The JSON string is what PlayInfoJsonParser reads,
 * and getAllBitStreams merges the four lists into one. The stream lists are stored by reference,
 * not copied, so changes to a list after build show through the getters.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Usage: PlayInfo builder
 */
public class PlayInfo {
    private int type;
    /**
     * This -1 is always replaced by the constructor with the builder's pickType, which also
     * defaults to -1.
     */
    private int pickType = -1;
    private String showId;
    private String roomId;
    private String pageFromId;
    private String businessId;
    private String subBusinessId;
    private boolean smallWindow;
    /**
     * Each of the four lists is the builder's own list object and stays null when its setter was
     * never called; getAllBitStreams and joinUrls both handle null.
     */
    private List<BitStream> h264Streams;
    private List<BitStream> h265Streams;
    private List<BitStream> h264RtcStreams;
    private List<BitStream> h265RtcStreams;
    private boolean useHwH265;
    private boolean useSwH265;
    private boolean useRtc;
    private boolean lowLatency;
    private boolean preload;
    private boolean muted;
    private boolean autoPlay;
    /**
     * Kept apart from smallWindow; this is the value isPickFlag returns.
     */
    private boolean smallWindowFlag;
    private boolean fastOpenFlag;
    /**
     * Names cross over with the builder: this field holds the builder's extraList, while extraMap
     * holds the builder's extraInfo string and is what getExtraInfo returns.
     */
    private List<String> extraInfo;
    private String remoteInfo;
    private long timestamp;
    private Map<String, Object> params;
    private int priority;
    private boolean fastOpenUrl;
    private String extraMap;
    private String playInfoJson;
    private boolean autoRetry;
    private boolean preferCache;
    private boolean loop;
    /**
     * The builder that produced this object; calling its setters later changes what the next build
     * returns, not the values already copied into this instance.
     */
    private PlayInfoBuilder builder;

    private int playMode;
    private String traceId;
    private int defaultLevel = -1;
    private String defaultPlayUrl;
    private boolean forceNotUseHwH265;
    private boolean forceNotUseSwH265;

    /**
     * Runs once per build call and copies each builder value that has a matching field here, so
     * later builder changes do not reach this object except through shared list references.
     */
    private PlayInfo(PlayInfoBuilder builder) {
        this.builder = builder;
        type = builder.type;
        showId = builder.showId;
        roomId = builder.roomId;
        pageFromId = builder.pageFromId;
        businessId = builder.businessId;
        subBusinessId = builder.subBusinessId;
        smallWindow = builder.smallWindow;
        h264Streams = builder.h264Streams;
        h265Streams = builder.h265Streams;
        h264RtcStreams = builder.h264RtcStreams;
        h265RtcStreams = builder.h265RtcStreams;
        useHwH265 = builder.useHwH265;
        useSwH265 = builder.useSwH265;
        useRtc = builder.useRtc;
        lowLatency = builder.lowLatency;
        preload = builder.preload;
        muted = builder.muted;
        autoPlay = builder.autoPlay;
        fastOpenFlag = builder.fastOpenFlag;
        extraInfo = builder.extraList;
        remoteInfo = builder.remoteInfo;
        smallWindowFlag = builder.smallWindowFlag;
        timestamp = builder.timestamp;
        params = builder.params;
        priority = builder.priority;
        pickType = builder.pickType;
        fastOpenUrl = builder.fastOpenUrl;
        extraMap = builder.extraInfo;
        playInfoJson = builder.playInfoJson;
        autoRetry = builder.autoRetry;
        preferCache = builder.preferCache;
        loop = builder.loop;
        playMode = builder.playMode;
        traceId = builder.traceId;
    }

    /**
     * Returns the same builder object, not a copy, so building from it again yields a new PlayInfo
     * with the same settings.
     */
    public PlayInfoBuilder getBuilder() {
        return builder;
    }

    public int getType() {
        return type;
    }

    public String getShowId() {
        return showId;
    }

    public String getPageFromId() {
        return pageFromId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getSubBusinessId() {
        return subBusinessId;
    }

    public boolean isSmallWindow() {
        return smallWindow;
    }

    public List<BitStream> getH264Streams() {
        return h264Streams;
    }

    /**
     * Creates a new list on each call in the order H.264, H.265, H.264 RTC, H.265 RTC, skipping
     * null lists; with two H.264 streams and one H.265 RTC stream the result has three entries,
     * H.264 first.
     */
    public List<BitStream> getAllBitStreams() {
        List<BitStream> bitStreams = new ArrayList<>();
        if (h264Streams != null) {
            bitStreams.addAll(h264Streams);
        }
        if (h265Streams != null) {
            bitStreams.addAll(h265Streams);
        }
        if (h264RtcStreams != null) {
            bitStreams.addAll(h264RtcStreams);
        }
        if (h265RtcStreams != null) {
            bitStreams.addAll(h265RtcStreams);
        }
        return bitStreams;
    }

    public List<BitStream> getH265Streams() {
        return h265Streams;
    }

    public List<BitStream> getH264RtcStreams() {
        return h264RtcStreams;
    }

    public List<BitStream> getH265RtcStreams() {
        return h265RtcStreams;
    }

    public boolean isUseHwH265() {
        return useHwH265;
    }

    public boolean isUseSwH265() {
        return useSwH265;
    }

    /**
     * auto retry
     *
     * @return true retry
     */
    public boolean isAutoRetry(){
        return autoRetry;
    }

    public boolean isPreferCache(){
        return preferCache;
    }

    public boolean isLoop(){
        return loop;
    }

    public boolean isUseRtc() {
        return useRtc;
    }

    public boolean isLowLatency() {
        return lowLatency;
    }

    public boolean isPickFlag() {
        return smallWindowFlag;
    }

    public int getPriority() {
        return priority;
    }

    public int getPickType() {
        return pickType;
    }

    //快速起播标志
    public boolean isFastOpenUrl() {
        return fastOpenUrl;
    }

    //额外参数
    public String getExtraInfo() {
        return extraMap;
    }

    public String getPlayInfoJson() {
        return playInfoJson;
    }

    public int getPlayMode() {
        return playMode;
    }

    public int getDefaultLevel() {
        return defaultLevel;
    }

    public String getDefaultPlayUrl() {
        return defaultPlayUrl;
    }

    public boolean isForceNotUseHwH265() {
        return forceNotUseHwH265;
    }

    public boolean isForceNotUseSwH265() {
        return forceNotUseSwH265;
    }

    public String getTraceId() {
        return traceId;
    }

    @Override
    public String toString() {
        // Builds multi-line text with one tab-indented key per line; stream lists go through
        // joinUrls, and any null value prints as the word null.
        return "{" +
                "\n\tpageFromId:" + getPageFromId() +
                "\n\tshowId:" + getShowId() +
                "\n\troomId:" + getRoomId() +
                "\n\tbusinessId:" + getBusinessId() +
                "\n\tsubBusinessId:" + getSubBusinessId() +
                "\n\th264UrlList:" + joinUrls(getH264Streams()) +
                "\n\th265UrlList:" + joinUrls(getH265Streams()) +
                "\n\th264RtcList:" + joinUrls(getH264RtcStreams()) +
                "\n\th265RtcList:" + joinUrls(getH265RtcStreams()) +
                "\n\tuseRtc:" + isUseRtc() +
                "\n\tuseHwH265:" + isUseHwH265() +
                "\n\tuseSwH265:" + isUseSwH265() +
                "\n\tisSmallWindow:" + isSmallWindow() +
                "\n\tisFastOpenUrl:" + isFastOpenUrl() +
                "\n\tremotePlayInfo:" + getPlayInfoJson() +
                "\n}";
    }

    /**
     * A null list returns null, which toString prints as null; an empty list gives size = 0;
     * otherwise each play URL is followed by a semicolon, so URLs a and b give a;b;.
     */
    private String joinUrls(List<BitStream> streams) {
        if (streams == null) {
            return null;
        }
        if (streams.size() == 0) {
            return "size = 0";
        }
        StringBuilder sb = new StringBuilder();
        for (BitStream stream : streams) {
            sb.append(stream.getPlayUrl()).append(';');
        }
        return sb.toString();
    }

    /**
     * Fluent builder: each setter stores one value and returns this, and build passes the builder
     * itself to the private constructor. Defaults that differ from Java's zero values are
     * businessId UNSET, subBusinessId from PlayConfigs.PlayMode.DEFAULT_NONE.name, and -1 for
     * priority and pickType.
     */
    public static class PlayInfoBuilder {
        private int type;
        private String showId;
        private String pageFromId;
        private String roomId;
        private String businessId = "UNSET";
        private String subBusinessId = PlayConfigs.PlayMode.DEFAULT_NONE.name;
        private boolean smallWindow;
        private List<BitStream> h264Streams;
        private List<BitStream> h265Streams;
        private List<BitStream> h264RtcStreams;
        private List<BitStream> h265RtcStreams;
        private boolean useHwH265;
        private boolean useSwH265;
        private boolean useRtc;
        private boolean lowLatency;
        private boolean preload;
        private boolean muted;
        private boolean autoPlay;
        private boolean smallWindowFlag;
        private boolean fastOpenFlag;
        private List<String> extraList;
        private String extraInfo;
        private String remoteInfo;
        private long timestamp;
        private Map<String, Object> params;
        private int priority = -1;
        private int pickType = -1;
        private boolean fastOpenUrl;
        private String playInfoJson;
        private boolean autoRetry;
        private boolean preferCache;
        private boolean loop;
        private int playMode;
        private String traceId;

        public PlayInfoBuilder setType(int type) {
            this.type = type;
            return this;
        }

        public PlayInfoBuilder setShowId(String showId) {
            this.businessId = showId;
            return this;
        }

        public PlayInfoBuilder setRoomId(String roomId) {
            this.subBusinessId = roomId;
            return this;
        }

        /**
         * Stores the caller's list as is; the built PlayInfo holds the same object.
         */
        public PlayInfoBuilder setH264Streams(List<BitStream> h264Streams) {
            this.h264Streams = h264Streams;
            return this;
        }

        public PlayInfoBuilder setH265Streams(List<BitStream> h265Streams) {
            this.h265Streams = h265Streams;
            return this;
        }

        public PlayInfoBuilder setH264RtcStreams(List<BitStream> h264RtcStreams) {
            this.h264RtcStreams = h264RtcStreams;
            return this;
        }

        public PlayInfoBuilder setH265RtcStreams(List<BitStream> h265RtcStreams) {
            this.h265RtcStreams = h265RtcStreams;
            return this;
        }

        public PlayInfoBuilder setSmallWindow(boolean smallWindow) {
            this.smallWindow = smallWindow;
            return this;
        }

        public PlayInfoBuilder setUseHwH265(boolean useHwH265) {
            this.useHwH265 = useHwH265;
            return this;
        }

        public PlayInfoBuilder setUseSwH265(boolean useSwH265) {
            this.useSwH265 = useSwH265;
            return this;
        }

        public PlayInfoBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public PlayInfoBuilder setUseRtc(boolean useRtc) {
            this.useRtc = useRtc;
            return this;
        }

        public PlayInfoBuilder setLowLatency(boolean lowLatency) {
            this.lowLatency = lowLatency;
            return this;
        }

        public PlayInfoBuilder setAutoRetry(boolean autoRetry) {
            this.autoRetry = autoRetry;
            return this;
        }


        public PlayInfoBuilder setPreferCache(boolean preferCache) {
            this.preferCache = preferCache;
            return this;
        }

        public PlayInfoBuilder setLoop(boolean loop){
            this.loop = loop;
            return this;
        }

        public PlayInfoBuilder setPickType(int pickType) {
            this.pickType = pickType;
            return this;
        }

        /**
         * This string is the input PlayInfoJsonParser parses; leaving it null or empty makes both
         * parse methods report nil and return false.
         */
        public PlayInfoBuilder setPlayInfoJson(String playInfoJson) {
            this.playInfoJson = playInfoJson;
            return this;
        }

        public PlayInfoBuilder setPlayMode(int playMode) {
            this.playMode = playMode;
            return this;
        }

        /**
         * Each call creates a new PlayInfo that references this builder, so two builds share the
         * builder and the same stream list references.
         */
        public PlayInfo build() {
            return new PlayInfo(this);
        }
    }
}
