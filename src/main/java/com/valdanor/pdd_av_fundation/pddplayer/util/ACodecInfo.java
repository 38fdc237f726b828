/*
 * Probes the device for an HEVC video decoder and records what it supports. getBestHEVCCodecInfo
 * walks every decoder in MediaCodecList and wraps each one that handles video/hevc in a
 * TronMediaCodecInfo candidate. It keeps the highest-ranked candidate if its rank reaches 600. The
 * constructor then folds that decoder's profile/level pairs into one entry per profile. Through a
 * reflective call to the platform's VideoCapabilities.create, it fills each entry's width, height,
 * frame rate and bitrate ranges. toString renders the whole result, including each profile entry,
 * for logs.
 */
package com.valdanor.pdd_av_fundation.pddplayer.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.media.tronplayer.TronMediaCodecInfo;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ACodecInfo implements Serializable {

    private static final String TAG = "ContentValues";

    public String codec_name;
    public boolean is_support_h265;

    public int profile;
    public int level;
    public int[] height_range;
    public int[] width_range;
    public int[] framerate_range;
    public int[] bitrate_range;
    public float drop_frame_rate;
    public int img_dist;
    public String play_url;
    public int error_code;
    /**
     * Captured from android.os.Build when the object is constructed. Java deserialization does not
     * rerun these initializers, so a deserialized instance keeps the values of the device it was
     * built on.
     */
    public String brand = android.os.Build.BRAND;
    public String model = android.os.Build.MODEL;

    /**
     * Filled only by the TronMediaCodecInfo constructor, with one entry per profile, in the order
     * the profiles first appear.
     */
    public List<CodecProfileLevel> profilelevels = new LinkedList<>();

    /**
     * Each range is a two-element array {lower, upper}. It stays null if the reflective capability
     * query fails for that profile.
     */
    public static class CodecProfileLevel implements Serializable {
        public int profile;

        public int level;

        public int[] height_range;

        public int[] width_range;

        public int[] framerate_range;

        public int[] bitrate_range;

        public CodecProfileLevel(int profile, int level) {
            this.profile = profile;
            this.level = level;
        }

        @Override
        public String toString() {
            // Indexes every range array. If any array is still null, the access throws, the error
            // is logged and the default Object form is returned instead.
            try {
                return String.format("\nCodecProfileLevel: { \nprofile: %d\n level: %d\n height_range: %d-%d\n width_range: %d-%d\n frame_rate: %d-%d\n  bitrate_range: %d-%d\n }\n",
                        profile, level, height_range[0], height_range[1], width_range[0], width_range[1], framerate_range[0],framerate_range[1], bitrate_range[0], bitrate_range[1]);
            } catch (Throwable e) {
                PlayerLogger.w(TAG, "CodecProfileLevel.toString" + Log.getStackTraceString(e));
            }
            return super.toString();
        }
    }

    public ACodecInfo() {
    }

    public ACodecInfo(TronMediaCodecInfo info) {
        // Below Lollipop nothing is filled, and is_support_h265 stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            this.is_support_h265 = true;
            this.codec_name = info.mCodecInfo.getName();
            MediaCodecInfo.CodecCapabilities capabilities = info.mCodecInfo.getCapabilitiesForType(info.mMimeType);
            if (capabilities == null)
                return;
            // Folds runs of entries with the same profile into one, keeping the highest level. For
            // profileLevels (1,4), (1,16), (2,8) the list becomes (1,16), (2,8). Only adjacent
            // entries merge: (1,4), (2,8), (1,16) gives three entries. before_level holds the last
            // profile seen, not a level, and pos indexes the current entry.
            int before_level = -1;
            int pos = -1;
            for (int i = 0; i < capabilities.profileLevels.length; i++) {
                if (before_level != capabilities.profileLevels[i].profile) {
                    before_level = capabilities.profileLevels[i].profile;
                    pos++;
                    profilelevels.add(new CodecProfileLevel(capabilities.profileLevels[i].profile, capabilities.profileLevels[i].level));
                } else {
                    profilelevels.get(pos).level = Math.max(profilelevels.get(pos).level, capabilities.profileLevels[i].level);
                }
            }

            // For each merged profile, the shared capabilities object is made to advertise only
            // that one profile/level pair. VideoCapabilities is then rebuilt from it, so the
            // ranges reflect that single pair. After the loop, the capabilities object stays
            // altered and holds only the last pair.
            for (int i = 0; i < profilelevels.size(); i++) {
                MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
                profileLevel.profile = profilelevels.get(i).profile;
                profileLevel.level = profilelevels.get(i).level;
                capabilities.profileLevels = new MediaCodecInfo.CodecProfileLevel[]{profileLevel};
                try {
                    // VideoCapabilities.create is not public API, so it is looked up by
                    // reflection. Any exception is printed and leaves that profile's ranges null.
                    Class clazz = Class.forName("android.media.MediaCodecInfo$VideoCapabilities");
                    Method methodC = clazz.getMethod("create", MediaFormat.class, MediaCodecInfo.CodecCapabilities.class);
                    methodC.setAccessible(true);
                    // Reads the private mCapabilitiesInfo field that create expects as its format
                    // argument.
                    MediaFormat mFormat = getFieldValueByFieldName("mCapabilitiesInfo" , capabilities);
                    MediaCodecInfo.VideoCapabilities videoCapabilities = (MediaCodecInfo.VideoCapabilities)methodC.invoke(null , mFormat , capabilities);
                    if (videoCapabilities != null) {
                        profilelevels.get(i).width_range = new int[] {videoCapabilities.getSupportedWidths().getLower() , videoCapabilities.getSupportedWidths().getUpper()};
                        profilelevels.get(i).height_range = new int[] {videoCapabilities.getSupportedHeights().getLower(), videoCapabilities.getSupportedHeights().getUpper()};
                        profilelevels.get(i).bitrate_range = new int[] {videoCapabilities.getBitrateRange().getLower(), videoCapabilities.getBitrateRange().getUpper()};
                        profilelevels.get(i).framerate_range = new int[] {videoCapabilities.getSupportedFrameRates().getLower() , videoCapabilities.getSupportedFrameRates().getUpper()};
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads a field declared on the object's own class by reflection and casts it to MediaFormat.
     * Any exception, including a wrong type or a field that exists only on a superclass, is logged
     * and gives null.
     */
    private MediaFormat getFieldValueByFieldName(String fieldName, Object object) {
        MediaFormat value = null;
        try {
            Class clz = object.getClass();
            Field field = clz.getDeclaredField(fieldName);
            field.setAccessible(true);
            value = (MediaFormat) field.get(object);
        } catch (Exception throwable) {
            PlayerLogger.w(TAG, "", "getFieldValueByFieldName exception: " + Log.getStackTraceString(throwable));
        }
        return value;
    }

    public String getCodec_name() {
        return codec_name;
    }

    public void setCodec_name(String codec_name) {
        this.codec_name = codec_name;
    }

    public boolean isIs_support_h265() {
        return is_support_h265;
    }

    public void setIs_support_h265(boolean is_support_h265) {
        this.is_support_h265 = is_support_h265;
    }

    public List<CodecProfileLevel> getProfilelevels() {
        return profilelevels;
    }

    /**
     * Returns null below Lollipop, when no decoder lists video/hevc, or when the best rank is
     * under 600.
     */
    public static ACodecInfo getBestHEVCCodecInfo() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;
        ArrayList<TronMediaCodecInfo> tronMediaCodecInfos = new ArrayList<>();
        int codecCount = MediaCodecList.getCodecCount();

        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            PlayerLogger.d(TAG, "", String.format(Locale.US, "  found codec: %s", codecInfo.getName()));
            // Encoders are skipped, so only decoders become candidates.
            if (codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            if (types == null)
                continue;

            for (String type : types) {
                if (TextUtils.isEmpty(type))
                    continue;
                PlayerLogger.d(TAG, String.format(Locale.US, "    mime: %s", type));
                // The mime match ignores case. setupCandidate may return null, and such decoders
                // are dropped.
                if (type.equalsIgnoreCase("video/hevc")) {
                    TronMediaCodecInfo candidate = TronMediaCodecInfo.setupCandidate(codecInfo, "video/hevc");
                    if (candidate != null) {
                        tronMediaCodecInfos.add(candidate);
                        PlayerLogger.i(TAG, String.format(Locale.US, "candidate codec: %s rank=%d", codecInfo.getName(), candidate.mRank));
                        candidate.dumpProfileLevels("video/hevc");
                    }
                }
            }
        }

        if (tronMediaCodecInfos.isEmpty()) {
            return null;
        } else {
            // The strict > keeps the first of equal-ranked candidates, so MediaCodecList order
            // breaks ties: ranks 700, 800, 800 pick the first 800.
            TronMediaCodecInfo bestEntity = tronMediaCodecInfos.get(0);
            for (TronMediaCodecInfo tronMediaCodecInfo : tronMediaCodecInfos) {
                if (tronMediaCodecInfo.mRank > bestEntity.mRank) {
                    bestEntity = tronMediaCodecInfo;
                }
            }
            // A best rank of 599 is rejected and gives null. A rank of 600 or more builds the full
            // ACodecInfo, which runs the reflective range probe.
            if (bestEntity.mRank < 600) {
                PlayerLogger.w(TAG, String.format(Locale.US, "unaccetable codec: %s", bestEntity.mCodecInfo.getName()));
                return null;
            } else {
                PlayerLogger.i(TAG, String.format(Locale.US, "selected codec: %s rank=%d", bestEntity.mCodecInfo.getName(), bestEntity.mRank));
                return new ACodecInfo(bestEntity);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("codecName: ").append(codec_name);
        sb.append("\n").append("isSupportH265: ").append(is_support_h265);
        sb.append("\n").append("profile: ").append(profile);
        sb.append("\n").append("level: ").append(level);
        sb.append("\n").append("height_range: ");
        appendRange(sb, height_range);
        sb.append("\n").append("width_range: ");
        appendRange(sb, width_range);
        sb.append("\n").append("framerate_range: ");
        appendRange(sb, framerate_range);
        sb.append("\n").append("bitrate_range: ");
        appendRange(sb, bitrate_range);
        sb.append("\n").append("dropFrameRate: ").append(drop_frame_rate);
        sb.append("\n").append("imgDist: ").append(img_dist);
        sb.append("\n").append("errorCode: ").append(error_code);
        for (CodecProfileLevel codecProfileLevel : profilelevels) {
            sb.append(codecProfileLevel.toString());
        }
        return sb.toString();
    }

    /**
     * Prints a range as "lower-upper", for example {64, 4096} as "64-4096". A null or shorter
     * array appends nothing, leaving just the label.
     */
    public void appendRange(StringBuilder sb, int[] range) {
        if (range != null && range.length > 1) {
            sb.append(range[0]).append("-").append(range[1]);
        }
    }
}
