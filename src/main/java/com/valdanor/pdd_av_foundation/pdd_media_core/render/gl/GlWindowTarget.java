package com.valdanor.pdd_av_foundation.pdd_media_core.render.gl;

/**
 * A view that a GL thread draws into: it hands out its native window and is attached to, or
 * detached from, a thread.
 */
public interface GlWindowTarget {

    Object getNativeWindow();

    void attachGlThread(GlThread thread);

    void detachGlThread();
}
