/*
 * Contract for a frame queue that reports each frame it drops to an eviction listener.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

public interface FrameQueue {

  interface FrameEvictListener {
    void onEvicted(EffectFrame frame);
  }

  void setListener(FrameEvictListener listener);

  void offer(EffectFrame frame);

  EffectFrame poll();

  int size();

  void clear();
}
