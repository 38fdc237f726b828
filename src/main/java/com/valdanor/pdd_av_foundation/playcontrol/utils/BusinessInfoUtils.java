/*
 * Decides whether a business id and sub-business id describe a supported video scene, and updates
 * the business fields held in a play control state. isSupportedScene requires the business id to
 * match a PlayScene key and the sub id to pass the video test. appendBusinessIdToScene adds a page
 * prefix to the sub id, and the suffix matching in the video test still accepts that prefixed
 * form.
 */
package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayControlState;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayConfigs;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayConfigs.PlayMode;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayConfigs.PlayScene;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;

public class BusinessInfoUtils {
    /**
     * A null id is rejected outright; otherwise it must equal the key of some PlayScene.
     */
    private static boolean isKnownBusinessType(String businessId) {
        if (businessId == null) {
            return false;
        }
        for (PlayScene playScene : PlayScene.values()) {
            if (TextUtils.equals(playScene.key, businessId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isVideoScene(String businessId, String subBusinessId) {
        if (subBusinessId == null) {
            return false;
        }
        // For the H5 and LEGO video businesses, any non-null sub id except the DEFAULT_NONE name
        // counts as video.
        if (TextUtils.equals(businessId, PlayScene.BUSINESS_INFO_H5_VIDEO.key) ||
                TextUtils.equals(businessId, PlayScene.BUSINESS_INFO_LEGO_VIDEO.key)) {
            return !TextUtils.equals(subBusinessId, PlayMode.DEFAULT_NONE.name);
        }
        for (PlayConfigs.PlayMode playMode : PlayConfigs.PlayMode.values()) {
            if (TextUtils.equals(playMode.name, subBusinessId)) {
                return true;
            }
        }
        // Suffix matching accepts sub ids prefixed by appendBusinessIdToScene, for example a page
        // id followed by "_" and the FIRST_VIDEO name.
        return subBusinessId.endsWith(PlayMode.FIRST_VIDEO.name) ||
                subBusinessId.endsWith(PlayMode.NEXT_VIDEO.name) || subBusinessId.endsWith(PlayMode.MUSIC_PICT.name)|| subBusinessId.endsWith(PlayMode.AV_LEGO_VIDEO.name);
    }

    public static boolean isSupportedScene(String businessId, String subBusinessId) {
        return isKnownBusinessType(businessId) && isVideoScene(businessId, subBusinessId);
    }

    public static void appendBusinessIdToScene(PlayInfo playInfo, PlayControlState state) {
        // Prefixing only applies when the sub id exactly equals one of the four mode names, so
        // calling this again on a prefixed id leaves it unchanged.
        if (TextUtils.equals(state.getBusinessId(), PlayScene.BUSINESS_INFO_MOORE_VIDEO.key)
                && playInfo.getPageFromId() != null && (TextUtils.equals(state.getSubBusinessId(), PlayMode.FIRST_VIDEO.name)
                || TextUtils.equals(state.getSubBusinessId(), PlayMode.NEXT_VIDEO.name) || TextUtils.equals(state.getSubBusinessId(), PlayMode.MUSIC_PICT.name) || TextUtils.equals(state.getSubBusinessId(), PlayMode.AV_LEGO_VIDEO.name))) {
            state.setSubBusinessId(playInfo.getPageFromId() + "_" + state.getSubBusinessId());
        }
    }

    public static void setBusinessInfo(String businessId, String subBusinessId, PlayControlState state) {
        // A null or empty argument keeps the value already stored in the state.
        if (!TextUtils.isEmpty(businessId)) {
            state.setBusinessId(businessId);
        }
        if (!TextUtils.isEmpty(subBusinessId)) {
            state.setSubBusinessId(subBusinessId);
        }
    }
}
