/*
 * A frame moving through the effect pipeline, backed by a texture id, a ByteBuffer (possibly from
 * ByteBufferPool) or a byte array. It carries output size, rotation, face detection results and a
 * render stage. It also keeps a map of named timestamps, which getCostReport turns into per-stage
 * costs. All timing access goes through methods synchronized on the frame.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import android.graphics.RectF;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EffectFrame extends FrameBase {

  /**
   * Set only by the texture and ByteBuffer constructors that take a Runnable; null in every other
   * case.
   */
  private final Runnable callback;
  private int format;
  private ByteBuffer buffer;
  private byte[] bytes;
  /**
   * -1 means unset. Constructors that take a texture id set only textureId, so srcHeight stays -1
   * until setSrcHeight is called.
   */
  private int textureId = -1;
  private int srcHeight = -1;
  private boolean mirrored;
  private int outWidth;
  private int outHeight;
  /**
   * getCostReport treats this as nanoseconds: dividing by 1,000,000 gives milliseconds, which it
   * compares with SystemClock.elapsedRealtime().
   */
  protected long timestamp;
  private float[] matrix;
  private int rotation;
  private int sequence;
  /**
   * Null unless the PooledBuffer constructor copied the pool hash or setFrameId was called. This
   * value is the key ByteBufferPool.release expects.
   */
  private Integer frameId = null;
  private EffectFrame parentFrame;
  private DetectOutput detectOutput;
  private String label;
  /**
   * setTimings may replace this map with null. recordTiming then stores nothing, and getCostReport
   * falls back to its defaults.
   */
  private Map<String, Long> timings = new HashMap<>();

  //人脸识别传过来的结果
  private List<RectF> faceRects = new ArrayList<>();
  /**
   * These lists start empty, and the setters replace the reference, so a caller can leave them
   * null.
   */
  private List<Float> points = new ArrayList<>();
  private List<Float> confidences = new ArrayList<>();

  //当前渲染环节的阶段
  private int stage = 0;

  private boolean detected = false;

  private boolean ready = true;

  public EffectFrame(int format, int textureId, boolean mirrored,
                     int outWidth, int outHeight, int rotation, long timeStamp, float[] matrix) {
    this(format, textureId, mirrored, outWidth, outHeight, rotation, timeStamp, matrix, null);
  }

  public EffectFrame(int format, int textureId, boolean mirrored,
                     int outWidth, int outHeight, int rotation, long timeStamp, float[] matrix, Runnable storeRunnable) {
    // The explicit 0 is the same as the default, so every constructor leaves kind at 0.
    this.kind = 0;

    this.format = format;
    this.textureId = textureId;
    this.mirrored = mirrored;
    this.outWidth = outWidth;
    this.outHeight = outHeight;
    this.rotation = rotation;
    this.timestamp = timeStamp;
    this.matrix = matrix;
    this.callback = storeRunnable;
  }

  public EffectFrame(int format, ByteBuffer buffer, int outWidth, int outHeight, int rotation, long timeStamp) {
    this(format, buffer, outWidth, outHeight, rotation, timeStamp, null);
  }

  public EffectFrame(int format, ByteBufferPool.PooledBuffer buffer, int outWidth, int outHeight, int rotation, long timeStamp) {
    // Passing a null PooledBuffer throws NullPointerException when buffer.buffer is read.
    this(format, buffer.buffer, outWidth, outHeight, rotation, timeStamp, null);
    // Keeping the pool hash lets the consumer hand getFrameId() back to ByteBufferPool.release.
    frameId = buffer.hash;
  }

  /**
   * textureId and srcHeight stay -1 here, and kind keeps its default of 0.
   */
  public EffectFrame(int format, byte[] bytes, int outWidth, int outHeight, int rotation, long timeStamp) {
    this.format = format;
    this.bytes = bytes;
    this.outWidth = outWidth;
    this.outHeight = outHeight;
    this.rotation = rotation;
    this.timestamp = timeStamp;
    this.callback = null;
  }

  public EffectFrame(int format, ByteBuffer buffer, int outWidth, int outHeight, int rotation, long timeStamp, Runnable storeRunnable) {
    this.kind = 0;

    this.format = format;
    this.buffer = buffer;
    this.outWidth = outWidth;
    this.outHeight = outHeight;
    this.rotation = rotation;
    this.timestamp = timeStamp;
    this.callback = storeRunnable;
  }

  public int getFormat() {
    return this.format;
  }

  public void setTextureId(int textureId) {
    this.textureId = textureId;
  }

  public void setSrcHeight(int srcHeight) {
    this.srcHeight = srcHeight;
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }

  public int getTextureId() {
    return textureId;
  }

  public int getSrcHeight() {
    return srcHeight;
  }

  public int getRotation() {
    return rotation;
  }

  public int getOutWidth() {
    return this.outWidth;
  }

  public int getOutHeight() {
    return this.outHeight;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public void setOutWidth(int width) {
    this.outWidth = width;
  }

  public void setOutHeight(int height) {
    this.outHeight = height;
  }

  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  public Integer getFrameId() {
    return frameId;
  }

  public void setFrameId(Integer id) {
    this.frameId = id;
  }

  public void setFaceRects(List<RectF> rects) {
    this.faceRects = rects;
  }

  public void setPoints(List<Float> points) {
    this.points = points;
  }

  public void setConfidences(List<Float> conficences) {
    this.confidences = conficences;
  }

  public List<RectF> getFaceRects() {
    return this.faceRects;
  }

  public List<Float> getPoints() {
    return this.points;
  }

  public List<Float> getConfidences() {
    return this.confidences;
  }

  public void setParentFrame(EffectFrame f) {
    this.parentFrame = f;
  }

  public DetectOutput getDetectOutput() {
    return this.detectOutput;
  }

  public void setDetectOutput(DetectOutput output) {
    this.detectOutput = output;
  }

  public String getLabel() {
    return this.label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public synchronized void setTimings(Map<String, Long> timings) {
    this.timings = timings;
  }

  /**
   * This returns the live map rather than a copy, so changes made through it skip the frame's
   * lock.
   */
  public synchronized Map<String, Long> getTimings() {
    return timings;
  }

  public synchronized void recordTiming(String name, long timeMs) {
    if (timings != null) {
      timings.put(name, Long.valueOf(timeMs));
    }
  }

  private long timingOrDefault(String timingName, long defaultTime) {
    // Not synchronized itself; its only caller, getCostReport, already holds the lock.
    if (timings != null && timings.get(timingName) != null) {
      return timings.get(timingName).longValue();
    } else {
      return defaultTime;
    }
  }

  public synchronized Map<String, Long> getCostReport() {
    Map<String, Long> report = new HashMap<>();
    // Each cost is stop minus start, with defaults -1 and 0. Both at 100 and 130 give 30. Neither
    // recorded gives -1. Only a start of 100 gives -101.
    report.put("detect_cost", timingOrDefault("detect_stop", -1L) - timingOrDefault("detect_start", 0L));
    report.put("render_cost", timingOrDefault("render_stop", -1L) - timingOrDefault("render_start", 0L));
    report.put("mix_cost", timingOrDefault("mix_stop", -1L) - timingOrDefault("mix_start", 0L));
    report.put("effect_cost", timingOrDefault("effect_stop", -1L) - timingOrDefault("effect_start", 0L));
    report.put("effect_init_cost", timingOrDefault("effect_init_stop", -1L) - timingOrDefault("effect_init_start", 0L));
    report.put("effect_rungl_cost", timingOrDefault("effect_rungl_stop", -1L) - timingOrDefault("effect_rungl_start", 0L));
    report.put("external_cost", timingOrDefault("external_stop", -1L) - timingOrDefault("external_start", 0L));
    report.put("render_buffer_cost", timingOrDefault("render_buffer_out", -1L) - timingOrDefault("render_buffer_in", 0L));
    report.put("encode_buffer_cost", timingOrDefault("encode_buffer_out", -1L) - timingOrDefault("encode_buffer_in", 0L));
    report.put("cpu_buffer_cost", timingOrDefault("cpu_buffer_out", -1L) - timingOrDefault("cpu_buffer_in", 0L));
    report.put("nv21_loader_cost", timingOrDefault("nv21_loader_stop", -1L) - timingOrDefault("nv21_loader_start", 0L));
    report.put("copy_yuv_cost", timingOrDefault("copy_yuv_stop", -1L) - timingOrDefault("copy_yuv_start", 0L));
    // Reported as recorded rather than as a difference, defaulting to 0.
    report.put("open_face_detect", timingOrDefault("open_face_detect", 0L));
    // Example: a timestamp of 5,000,000,000 ns becomes 5000 ms, so an elapsedRealtime of 5040
    // gives 40.
    report.put("total_cost", SystemClock.elapsedRealtime() - (timestamp / 1000000));
    return report;
  }

  public void setRenderStage(int stage) {
    this.stage = stage;
  }

  public int getRenderStage() {
    return this.stage;
  }

  public void setDetected(boolean isDetected) {
    this.detected = isDetected;
  }

  public void setReady(boolean isReady) {
    this.ready = isReady;
  }
}
