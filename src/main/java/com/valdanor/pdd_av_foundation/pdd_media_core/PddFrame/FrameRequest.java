/*
 * Bundles a ByteBuffer with its size, timestamp, duration, CodecType source and an opaque tag.
 * Only the id can change after construction.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import com.valdanor.pdd_av_foundation.pdd_media_core.codec.Codec.CodecType;

import java.nio.ByteBuffer;

public class FrameRequest {
  private ByteBuffer buffer;
  private int size;
  private long timestamp;
  private long duration;
  private Object tag;
  private CodecType source;
  /**
   * Stays -1 until setId is called, and as a boxed Integer it can also be set to null.
   */
  private Integer id = -1;

  public FrameRequest(ByteBuffer buffer, int size, long timestamp,
                      long duration, CodecType source, Object tag) {
    // The buffer is kept by reference, so later writes to it show through getBuffer.
    this.buffer = buffer;
    this.size = size;
    this.timestamp = timestamp;
    this.duration = duration;
    this.source = source;
    this.tag = tag;
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }

  public CodecType getSource() {
    return source;
  }

  public Object getTag() {
    return tag;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public Integer getId() {
    return id;
  }
}
