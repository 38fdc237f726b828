/*
 * Replaces a play model's streams with a locally cached URL when the cache holds one for the
 * model's show id. The lookup result becomes a single default H.264 stream and the H.265 streams
 * are cleared. When the show id or the cached URL is empty, the same model object is returned.
 */
package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.ArrayList;
import java.util.List;

public class VideoCacheUtils {
    public static PlayInfo withCachedPlayUrl(PlayInfo playModel) {
        if (!TextUtils.isEmpty(playModel.getShowId())) {
            // The show id is the cache key; the value found is used directly as the play URL.
            String cacheUrl = AVCommonShell.getInstance().findValue(playModel.getShowId());

            PlayerLogger.i("VideoCacheUtils", "", "getCacheVideoPlayModel, feedId: " + playModel.getShowId() + " result: " + cacheUrl);

            if (!TextUtils.isEmpty(cacheUrl)) {
                // The cached URL becomes the only stream and is marked as the default, so it is
                // the one chosen for playback.
                BitStream bitStream = new BitStream.Builder().setDefaultStream(true).setPlayUrl(cacheUrl).build();
                List<BitStream> bitStreamList = new ArrayList<>();
                bitStreamList.add(bitStream);
                // The stream type is kept from the original model; only the streams change.
                PlayInfo newPlayModel = playModel.getBuilder()
                        .setH264Streams(bitStreamList)
                        .setH265Streams(null)
                        .build();
                return newPlayModel;
            }
        }

        return playModel;
    }
}
