/*
 * Keeps at most three live frames in a list. An evicted frame leaves a null slot, and frameIndices
 * lists the positions of the live frames in ascending order. poll drops the leading null slots and
 * the first live frame, then shifts the remaining positions down. The listener is told of each
 * frame dropped by eviction or clear.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

import java.util.ArrayList;
import java.util.Iterator;

public class BoundedFrameQueue implements FrameQueue {
  /**
   * Holds live frames and null placeholders left by eviction, in arrival order.
   */
  private ArrayList<EffectFrame> frames = new ArrayList<>();
  private ArrayList<Integer> frameIndices = new ArrayList<>();
  private FrameEvictListener listener;

  @Override
  public void setListener(FrameEvictListener listener) {
    this.listener = listener;
  }

  @Override
  public void offer(EffectFrame frame) {
    frames.add(frame);
    frameIndices.add(frames.size() - 1);
    // The fourth live frame triggers eviction, so after each offer at most three live frames
    // remain.
    if (frameIndices.size() > 3) {
      evictOne();
    }
  }

  @Override
  public EffectFrame poll() {
    EffectFrame frame = null;
    int removedIndex = 0;
    // Example: frames [null,B,null,D] with indices [1,3]. Removing the null and B gives
    // removedIndex 2, and the remaining index 3 shifts to 1. An empty queue returns null.
    for (Iterator<EffectFrame> it = frames.iterator(); it.hasNext();) {
      frame = it.next();
      it.remove();
      ++removedIndex;
      if (frame != null) {
        frameIndices.remove(0);
        break;
      }
    }
    for (int i = 0, len = frameIndices.size(); i < len; ++i) {
      frameIndices.set(i, frameIndices.get(i) - removedIndex);
    }
    return frame;
  }

  @Override
  public int size() {
    return frames.size();
  }

  // Evicts the frame whose surrounding run of already evicted slots is smallest.
  private boolean evictOne() {
    // Ties keep the earliest index because of the strict less-than. From [A,B,C,D], every gap is
    // 1, so A goes. Adding E then gives gaps 2,1,1,1 for indices 1 to 4, so C goes, which spreads
    // the kept frames apart.
    int removeIndex = -1;
    int removeRangeSize = -1;
    for (int frameIndex : frameIndices) {
      int range = countGap(frameIndex);
      if (removeRangeSize == -1 || (range < removeRangeSize)) {
        removeIndex = frameIndex;
        removeRangeSize = range;
      }
    }
    if (removeIndex != -1) {
      if (listener != null) {
        listener.onEvicted(frames.get(removeIndex));
      }
      frames.set(removeIndex, null);
      // The cast selects remove(Object), which removes this value rather than the element at that
      // position.
      frameIndices.remove((Integer) removeIndex);
      return true;
    } else {
      return false;
    }
  }

  private int countGap(int index) {
    int frameCount = frames.size();
    // The slot itself counts as 1, plus the run of null slots directly before and after it.
    int result = 1;
    for (int i = index - 1; i >= 0 && frames.get(i) == null; --i) {
      ++result;
    }
    for (int i = index + 1; i < frameCount && frames.get(i) == null; ++i) {
      ++result;
    }
    return result;
  }

  @Override
  public void clear() {
    // The queue is emptied before the callbacks run, so listeners see an already-empty queue and
    // only non-null frames.
    ArrayList<EffectFrame> oldFrames = frames;
    frames = new ArrayList<>();
    frameIndices.clear();
    for (EffectFrame frame : oldFrames) {
      if (frame != null) {
        if (listener != null) {
          listener.onEvicted(frame);
        }
      }
    }
  }
}
