/*
 * One raw image frame: a ByteBuffer with its width, height, stride, rotation, timestamp and a
 * released flag. Buffer, timestamp and width can be replaced later. Height, stride and rotation
 * are fixed at construction.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import java.nio.ByteBuffer;

public class RawFrame {

  /**
   * 每一帧的时间戳
   */
  private long timestamp;
  /**
   * 每一帧的宽
   */
  private int width;
  /**
   * 每一帧的高
   */
  private int height;
  /**
   * 每一帧的stride
   */
  private int stride;
  /**
   * 每一帧的旋转角度
   */
  private int rotation;

  /**
   * 每一帧的数据
   */
  private ByteBuffer buffer;
  /**
   * 该帧数数据是否被释放
   */
  private boolean released;

  public RawFrame(ByteBuffer buffer, int width, int height, int stride, int rotation, long timeStamp) {
    // The buffer is stored by reference; the frame holds the caller's buffer.
    this.buffer = buffer;
    this.width = width;
    this.height = height;
    this.stride = stride;
    this.rotation = rotation;
    this.timestamp = timeStamp;
    // Every frame starts unreleased, and only setReleased changes that.
    this.released = false;
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }

  public void setBuffer(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public int getStride() {
    return stride;
  }

  public int getRotation() {
    return rotation;
  }

  public boolean isReleased() {
    return released;
  }

  public void setReleased(boolean released) {
    // This only changes the flag and leaves the buffer as it is, so callers need to check
    // isReleased before using getBuffer.
    this.released = released;
  }
}
