/*
 * Base for frame types: an integer kind that subclasses set and getKind returns.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame;

public class FrameBase {
  protected int kind;

  public int getKind() {
    return kind;
  }
}
