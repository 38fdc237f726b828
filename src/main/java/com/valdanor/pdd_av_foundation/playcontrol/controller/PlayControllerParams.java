package com.valdanor.pdd_av_foundation.playcontrol.controller;

/**
 * The render and playback settings a controller was given through its properties, kept so that
 * they can be applied again to a new core.
 */
public class PlayControllerParams {
    public boolean renderBeforeStart;
    public long audioFadedInTime;
    public boolean accurateSeek;
    public int renderType;
    public boolean needAvRawData;
    public boolean cacheCallbackOption;
    public boolean errorHandlerAttached;
    public int audioFocusType;
    public boolean fastOpen;
    public boolean renderFstFrameWhenStop;
    public boolean audioFocusLowestOwner;
    public int renderHeightFromTop;
    public String rc4Key;
    public int encryptType;
    public String userAgent;
    public int audioFocusPriority;
    public float leftVolume = 1f;
    public float rightVolume = 1f;
}
