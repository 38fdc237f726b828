/*
 * Immutable carrier for one encoded AAC buffer passed from the drain thread to the registered
 * EncodedAudioCallback, holding a heap copy of the data plus its timestamps.
 */
package com.dratalix.audio.audioenginesdk.codec;

import java.nio.ByteBuffer;

public class EncodedAudioFrame {

    private long pts;

    private ByteBuffer encodedData;

    /**
     * Filled with the capacity of the whole copied buffer, not the payload size; the payload lies
     * between the data's position and limit.
     */
    private int encodedLen;

    private TronAudioCodec.AudioCodecType audioCodecType;

    private long dts;

    private Object extendInformation;   // 扩展信息, 具体解多媒体平台而异


    public EncodedAudioFrame(ByteBuffer encodedData, int encodedLen, long pts, long dts, TronAudioCodec.AudioCodecType audioCodecType, Object extendInformation) {
        this.encodedData = encodedData;
        this.encodedLen = encodedLen;
        this.pts = pts;
        this.dts = dts;
        this.audioCodecType = audioCodecType;
        this.extendInformation = extendInformation;
    }

    public long getPts() {
        return pts;
    }

    public long getDts() {
        return dts;
    }

    public ByteBuffer getEncodedData() {
        return encodedData;
    }

    public int getEncodedLen() {
        return encodedLen;
    }

    public TronAudioCodec.AudioCodecType getAudioCodecType() {
        return audioCodecType;
    }

    public Object getExtendInformation() {
        return extendInformation;
    }
}
