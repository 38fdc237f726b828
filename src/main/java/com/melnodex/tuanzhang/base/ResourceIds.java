/*
 * Literal Android resource IDs for the watermark strings, view and layout that BaseActivity
 * inflates. Because they are fixed ints, they resolve correctly only while the packaged resources
 * keep these IDs.
 */
package com.melnodex.tuanzhang.base;

@SuppressWarnings("unused")
public final class ResourceIds {
  public static final class StringRes {
    public static final int watermarkUidPrefix = 2131689560;
    public static final int watermarkDebugText = 2131689561;
    public static final int watermarkLoginHint = 2131689562;
  }

  public static final class Id {
    public static final int watermarkView = 2131231537;
  }

  public static final class Layout {
    public static final int watermarkLayout = 2131427358;
  }
}
