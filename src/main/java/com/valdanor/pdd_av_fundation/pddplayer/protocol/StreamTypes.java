/*
 * Integer codes for stream types, with helpers that map a code to a lowercase name or name prefix
 * and test for live playback.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

/**
 * 功能：Stream类型
 *
 */
public class StreamTypes {
    public final static int STREAM_TYPE_LIVE = 0;
    public final static int STREAM_TYPE_VIDEO = 1;
    public final static int STREAM_TYPE_LINKLIVE = 2;
    public final static int STREAM_TYPE_AUDIO = 3;

    public static String getTypePrefix(int type) {
        return getTypeName(type) + ".";
    }

    /**
     * Unknown codes fall through to "video", so getTypePrefix(7) returns "video.".
     */
    public static String getTypeName(int type) {
        switch (type) {
            case STREAM_TYPE_LIVE:
                return "live";
            case STREAM_TYPE_LINKLIVE:
                return  "linklive";
            case STREAM_TYPE_AUDIO:
                return "audio";
            default:
                return "video";
        }
    }

    /**
     * Link-live counts as live along with plain live.
     */
    public static boolean isLive(int type) {
        return type == STREAM_TYPE_LIVE || type == STREAM_TYPE_LINKLIVE;
    }
}
