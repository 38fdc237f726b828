/*
 * Queries the device's codec list for an encoder of a given MIME type and picks profile and level
 * values for it. findEncoderInfo does the lookup. The two choose methods read that encoder's
 * capabilities for the same type: the H.264 one takes the highest of Baseline, Main and High with
 * that profile's highest level, and the H.265 one takes Main profile with the highest level up to
 * Main tier 3.1. Both return the pair as {profile, level}.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.SystemClock;

import com.valdanor.logger.Logger2;

public class MediaCodecHelper {
  // 查找支持指定 MIME 类型的编码器
  @SuppressWarnings("deprecation")
  public static MediaCodecInfo findEncoderInfo(String type) {
        MediaCodecInfo[] mediaCodecInfos = null;
        int numCodecs = 0;
        long beginTime = SystemClock.elapsedRealtime();
        // From Lollipop on, the REGULAR_CODECS list is fetched once as an array; older versions
        // read codecs by index through the static count and getCodecInfoAt calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaCodecInfos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            if (mediaCodecInfos == null) {
                Logger2.info("MediaCodecHelper", "getCodecInfos fail" +
                        (SystemClock.elapsedRealtime() - beginTime));
                return null;
            }
            numCodecs = mediaCodecInfos.length;
        } else {
            numCodecs = MediaCodecList.getCodecCount();
        }
        Logger2.info("MediaCodecHelper", "getCodecInfos cost time" + (SystemClock.elapsedRealtime() - beginTime));
        boolean isNewWay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        for (int j = 0; j < numCodecs; j++) {
            MediaCodecInfo info;
            if (isNewWay) {
                info = mediaCodecInfos[j];
            } else {
                info = MediaCodecList.getCodecInfoAt(j);
            }
            // Decoders are skipped; among encoders the first one listing the type, compared
            // without case, wins, so list order decides between several matches.
            if (!info.isEncoder()) continue;
            String[] types = info.getSupportedTypes();
            for (int i = 0; i < types.length; i++) {
                if (types[i].equalsIgnoreCase(type)) {
                    return info;
                }
            }
        }
        return null;
    }

  /**
   * 选择h264最高的profile 和 level
   *
   * @return profile 和level 选择成功返回，null 失败
   */

  public static int[] chooseH264ProfileLevel(String videoType) {
        // Filled only on success; null means no encoder, no capabilities, or no Baseline, Main or
        // High entry.
        int[] profile_level = new int[2];

        MediaCodecInfo titlaCodec = findEncoderInfo(videoType);
        if (titlaCodec == null) {
            Logger2.warn("MediaCodecHelper", "chooseH264ProfileLevel , video type error");
            return null;
        }

        MediaCodecInfo.CodecCapabilities cap = titlaCodec.getCapabilitiesForType(videoType);
        if (null == cap) {
            return null;
        }

        MediaCodecInfo.CodecProfileLevel[] profileLevels = cap.profileLevels;
        int targetProfile = -1;
        int targetLevel = -1;
        // Profiles compare by constant value (Baseline 1, Main 2, High 8), so a higher profile
        // replaces the choice and resets the level. Example: entries Baseline/3.1, High/4,
        // Main/5.1, High/4.1 step to Baseline 3.1, then High 4; Main is skipped since 2 < 8, then
        // High 4.1 raises the level, giving {High, level 4.1}.
        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
            if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh || profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileMain
                    || profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline) {

                // targetProfile starts at -1, so the first accepted entry always passes this
                // check.
                if (profileLevel.profile < targetProfile) {
                    continue;
                }

                if (targetProfile == profileLevel.profile) {
                    if (profileLevel.level > targetLevel) {
                        targetLevel = profileLevel.level;
                        Logger2.info("MediaCodecHelper", "find profile:0x%x (%d)  high level:0x%x (%d)", profileLevel.profile, profileLevel.profile,
                                profileLevel.level, profileLevel.level);
                    }
                } else {
                    targetProfile = profileLevel.profile;
                    targetLevel = profileLevel.level;
                    Logger2.info("MediaCodecHelper", "find high profile:0x%x (%d)  level:0x%x (%d)", profileLevel.profile, profileLevel.profile,
                            profileLevel.level, profileLevel.level);
                }
            }
        }
        if (targetProfile == -1 || targetLevel == -1) {
            return null;
        }

        profile_level[0] = targetProfile;
        profile_level[1] = targetLevel;
        return profile_level;
  }
  
  /**
   * Returns null only when the encoder or its capabilities are missing; with no Main entry in
   * range the result is {HEVCProfileMain, 1}.
   */
  public static int[] chooseH265ProfileLevel(String videoType) {
    int[] profile_level = new int[2];

    MediaCodecInfo titlaCodec = findEncoderInfo(videoType);
    if (titlaCodec == null) {
        Logger2.warn("MediaCodecHelper", "chooseH265ProfileLevel , video type error");
        return null;
    }

    MediaCodecInfo.CodecCapabilities cap = titlaCodec.getCapabilitiesForType(videoType);
    if (null == cap) {
        return null;
    }

    MediaCodecInfo.CodecProfileLevel[] profileLevels = cap.profileLevels;
    // 1 is the value of HEVCMainTierLevel1, so it serves both as the floor and as the fallback.
    int targetLevel = 1;
    for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
        if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.HEVCProfileMain) {
            // Levels above Main tier 3.1 are ignored even when supported; entries Main tier 3, 3.1
            // and 4 give 3.1.
            if (profileLevel.level > targetLevel && profileLevel.level <= MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel31) {

                targetLevel = profileLevel.level;
                Logger2.info("MediaCodecHelper", "find hevc profile:0x%x (%d)  high level:0x%x (%d)", profileLevel.profile, profileLevel.profile,
                        profileLevel.level, profileLevel.level);
            }
        }
    }
    profile_level[0] = MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
    profile_level[1] = targetLevel;
    return profile_level;
  }
}
