package com.media.tronplayer.misc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Picks the decoder for a MIME type from the device's codec list: the first hardware decoder,
 * else the first decoder; an empty name when there is none.
 */
public class CodecNameParser {

    public static String parseCodecName(String mimeType) {
        if (mimeType == null) {
            return "";
        }
        String first = "";
        try {
            MediaCodecInfo[] infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            for (MediaCodecInfo info : infos) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        if (info.isHardwareAccelerated()) {
                            return info.getName();
                        }
                        if (first.isEmpty()) {
                            first = info.getName();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            return first;
        }
        return first;
    }
}
