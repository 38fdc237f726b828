/*
 * Runs a texture through a GlRenderer when one is present. A positive id from drawFrame replaces
 * the input texture; otherwise the input id is returned unchanged.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.filter;

import com.valdanor.pdd_av_foundation.services.GlRenderer;

import java.nio.FloatBuffer;

public class FilterProcessor {
  private GlRenderer effect;
  private Object lock = new Object();

  public int process(int texId, FloatBuffer uvBuff, FloatBuffer vertBuff) {
    if (effect != null) {
      synchronized (lock) {
        if (effect != null) {
          int ret = effect.drawFrame(texId, uvBuff, vertBuff);
          if (ret > 0) {
            texId = ret;
          }
        }
      }
    }
    return texId;
  }
}
