package com.media.tronplayer;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The media meta bundle the native player reports: its streams, each a bundle whose "type" is
 * video, audio or timedtext, and the indexes of the selected video and audio streams.
 */
public class TronMediaMeta {

    public Bundle mMediaMeta;

    public final ArrayList<TronStreamMeta> mStreams = new ArrayList<>();

    public TronStreamMeta mVideoStream;

    public TronStreamMeta mAudioStream;

    public static TronMediaMeta parse(Bundle mediaMeta) {
        if (mediaMeta == null) {
            return null;
        }
        TronMediaMeta meta = new TronMediaMeta();
        meta.mMediaMeta = mediaMeta;
        int videoIndex = getIntFromStringVal(mediaMeta, "video", -1);
        int audioIndex = getIntFromStringVal(mediaMeta, "audio", -1);
        ArrayList<Bundle> streams = mediaMeta.getParcelableArrayList("streams");
        if (streams == null) {
            return meta;
        }
        for (int index = 0; index < streams.size(); index++) {
            Bundle streamBundle = streams.get(index);
            if (streamBundle == null) {
                continue;
            }
            TronStreamMeta stream = new TronStreamMeta(index, streamBundle);
            meta.mStreams.add(stream);
            if (index == videoIndex) {
                meta.mVideoStream = stream;
            } else if (index == audioIndex) {
                meta.mAudioStream = stream;
            }
        }
        return meta;
    }

    /**
     * The native side writes numbers as strings; a missing or unparsable value gives defaultValue.
     */
    public static int getIntFromStringVal(Bundle bundle, String key, int defaultValue) {
        String value = bundle.getString(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static class TronStreamMeta {
        public final int mIndex;

        public final Bundle mMeta;

        public final String mType;

        public TronStreamMeta(int index, Bundle meta) {
            mIndex = index;
            mMeta = meta;
            String type = meta.getString("type");
            mType = type != null ? type : "";
        }
    }
}
