package com.dratalix.audio.audioenginesdk.base;

import java.nio.ByteBuffer;

/**
 * One media frame handed between the encoders and the stream: its bytes, how many of them are
 * payload, its type (2 video, 3 audio) and its meta info.
 */
public class FrameBuffer {
    public ByteBuffer data;
    public int data_size;
    public int type;
    public MetaInfo metainfo;
}
