/*
 * Describes one playable stream variant. Callers fill a Builder, and build() copies every builder
 * field into a new BitStream that also keeps the builder. The builder's play-URL setter may first
 * pass the URL through a protocol check, controlled by a switch read once when Builder is
 * initialised. Equality compares width, height, bitrate and play URL; when a per-instance switch
 * is on, both URLs first go through PlayerUrlUtils.removeQueryParams with the DetectParam keys.
 * hashCode leaves the URL out, so URLs judged equal that way still share a hash.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

import android.text.TextUtils;

import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerUrlUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 码率类
 */
public class BitStream {

    /**
     * 默认流标识
     */
    private boolean defaultStream;
    private String playUrl;
    private int width;
    private int height;
    private String spsPps;
    private boolean h265Stream;
    private boolean rtcStream;
    private int bitStreamId;
    private int firstFrameLength;
    private int bitrate;
    private String hostList;
    private boolean mBitStreamEqualOpt;
    private Builder mBuilder;

    private BitStream(Builder builder) {
        // Read at construction, so each instance carries the switch value seen when it was built;
        // equals consults only the receiver's value, never the other object's.
        mBitStreamEqualOpt = InnerPlayerGreyUtil.isABWithMemCache("ab_bitstream_equal_0650",false);
        // The builder itself is kept and returned by getBuilder; setters called on it afterwards
        // do not reach the fields already copied into this object.
        mBuilder = builder;
        defaultStream = builder.defaultStream;
        playUrl = builder.playUrl;
        width = builder.width;
        height = builder.height;
        spsPps = builder.spsPps;
        h265Stream = builder.h265Stream;
        rtcStream = builder.rtcStream;
        bitStreamId = builder.bitStreamId;
        firstFrameLength = builder.firstFrameLength;
        bitrate = builder.bitrate;
        hostList = builder.hostList;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public boolean isDefaultStream() {
        return defaultStream;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getSpsPps() {
        return spsPps;
    }

    public boolean isH265Stream() {
        return h265Stream;
    }

    public boolean isRtcStream() {
        return rtcStream;
    }

    public int getBitStreamId() {
        return bitStreamId;
    }

    public int getFirstFrameLength() {
        return firstFrameLength;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getHostList() {
        return hostList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BitStream that = (BitStream) o;
        String playUrl = getPlayUrl();
        String otherPlayUrl = that.getPlayUrl();
        boolean equalsResult;
        // A null URL on either side makes equalsResult false, and the final check then matches
        // only if both URLs are null. For example, two streams of 720x1280 at bitrate 800, one
        // with a null URL and one without, are unequal.
        if(playUrl!=null && otherPlayUrl!=null) {
            if( mBitStreamEqualOpt) {
                equalsResult = bitStreamEqualWithDetectParams(playUrl,otherPlayUrl);
            } else {
                equalsResult = playUrl.equals(otherPlayUrl);
            }
        } else {
            equalsResult = false;
        }
        return width == that.width
                && height == that.height
                && bitrate == that.bitrate
                && ((playUrl == null && that.playUrl == null) || equalsResult);
    }

    /**
     * Uses only width, height and bitrate; the play URL is left out because equals() may ignore
     * some of its query keys.
     */
    @Override
    public int hashCode() {
        // Example: width 720, height 1280 and bitrate 800 give (720*31+1280)*31+800 = 732400;
        // objects that equals accepts share all three values and so this hash.
        int result = width;
        result = 31 * result + height;
        result = 31 * result + bitrate;
        return result;
    }

    private boolean bitStreamEqualWithDetectParams(String playUrl, String otherPlayUrl) {
        boolean result;
        try {
            // The key list is rebuilt on each call from every DetectParam constant.
            List<String> paramsKeyList = new ArrayList<>();
            for (DetectParam para : DetectParam.values()) {
                paramsKeyList.add(para.paramName);
            }
            URL newUrl1 = PlayerUrlUtils.removeQueryParams(playUrl, paramsKeyList);
            URL newUrl2 = PlayerUrlUtils.removeQueryParams(otherPlayUrl, paramsKeyList);
            // removeQueryParams returning null for either URL counts as a mismatch.
            if (newUrl1 != null && newUrl2 != null) {
                result = TextUtils.equals(newUrl1.toString(), newUrl2.toString());
            } else {
                result = false;
            }
        } catch (Exception e) {
            // Any exception thrown while stripping or comparing is printed and treated as not
            // equal, so it does not escape equals.
            e.printStackTrace();
            result = false;

        }
        return result;
    }

    public Builder getBuilder() {
        return mBuilder;
    }

    public static class Builder {
        private boolean defaultStream;
        private String playUrl;
        private int width;
        private int height;
        private String spsPps;
        private boolean h265Stream;
        private boolean rtcStream;
        private int bitStreamId;
        private int firstFrameLength;
        private int bitrate;
        private String hostList;

        public Builder setPlayUrl(String playUrl) {
            // With the static switch off, the URL is stored as given, including null.
            this.playUrl = sEnableChangeProto
                    ? PlayerNetManager.getInstance().checkChangeProtocol(playUrl)
                    : playUrl;
            return this;
        }

        public Builder setDefaultStream(boolean defaultStream) {
            this.defaultStream = defaultStream;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setSpsPps(String spsPps) {
            this.spsPps = spsPps;
            return this;
        }

        public Builder setH265Stream(boolean h265Stream) {
            this.h265Stream = h265Stream;
            return this;
        }

        public Builder setRtcStream(boolean rtcStream) {
            this.rtcStream = rtcStream;
            return this;
        }

        public Builder setBitStreamId(int bitStreamId) {
            this.bitStreamId = bitStreamId;
            return this;
        }

        public Builder setFirstFrameLength(int firstFrameLength) {
            this.firstFrameLength = firstFrameLength;
            return this;
        }

        public Builder setBitRate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setHostList(String hostList) {
            this.hostList = hostList;
            return this;
        }

        /**
         * 设置播放地址时是否检查并切换协议
         */
        private static final boolean sEnableChangeProto;

        static {
            // Evaluated once when Builder is initialised, before any setPlayUrl call, and logged;
            // later changes to the switch do not affect builders in the same process.
            sEnableChangeProto = InnerPlayerGreyUtil.isAB("ab_player_check_change_proto_when_pick_level_6450",false);
            PlayerLogger.i("BitStream", "", "change https it takes effect " + sEnableChangeProto);
        }

        public BitStream build() {
            // Each call makes a new BitStream from the builder's current values, and that
            // BitStream keeps a reference to this same builder.
            return new BitStream(this);
        }
    }

    /**
     * 码流等值比较时，<BR>
     * 需要屏蔽的参数列表
     */
    enum DetectParam {
        /**
         * Each constant's paramName is a query key removed from both URLs before the string
         * compare in bitStreamEqualWithDetectParams; adding a constant widens what equals ignores.
         */
        DSHFT("dshft");
        public final String paramName;
        DetectParam(String paramName){
            this.paramName = paramName;
        }
    }
}
