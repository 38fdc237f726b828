/*
 * Mutable holder of recorder settings and shared run state, exposed as public fields. The
 * constructor sets the defaults: 30 fps, GPU off, enabled true, every other flag false, and EGL
 * objects, output and filter unset. Each instance gets its own lock object, pending frame queue
 * and `active` flag, which every holder of the same config shares.
 */
package com.valdanor.pdd_av_foundation.androidcamera.record.core;

import android.opengl.EGLContext;

import com.valdanor.pdd_av_foundation.androidcamera.capture.SaveParams;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;

public class RecordConfig {
    public EGLContext eglContext;
    public javax.microedition.khronos.egl.EGLContext eglContext10;
    public int frameRate;
    public EGLConfig eglConfig;
    public SaveParams outputSink;
    public boolean needsKeyFrame;
    public boolean released;
    public boolean useGpu;
    public long timestamp;
    public int flags;
    public Resolution filter;
    /**
     * A boxed `Boolean` defaulting to false, so unlike the other flags it can also hold null.
     */
    public Boolean reportFps;
    /**
     * Volatile, so a write on one thread is visible to readers on another without taking the lock;
     * the plain boolean flags lack this guarantee.
     */
    public volatile boolean running;
    public boolean dropFrames;
    public boolean hasError;
    /**
     * `LinkedList` is not synchronized, so access across threads needs outside locking such as
     * `lock`.
     */
    public LinkedList<byte[]> pendingFrames;
    public Object lock;
    public AtomicBoolean active;
    public int width;
    public int height;
    public boolean flipY;
    public boolean enabled;
    public boolean finished;
    public boolean debug;

    public RecordConfig() {
        this.pendingFrames = new LinkedList<byte[]>();
        this.hasError = false;
        this.flipY = false;
        this.enabled = true;
        this.debug = false;
        this.eglContext = null;
        this.eglContext10 = null;
        this.frameRate = 30;
        this.eglConfig = null;
        this.outputSink = null;
        this.needsKeyFrame = false;
        this.finished = false;
        this.released = false;
        this.useGpu = false;
        this.timestamp = 0L;
        this.flags = 0;
        this.filter = null;
        this.reportFps = false;
        this.running = false;
        this.dropFrames = false;
        this.lock = new Object();
        this.active = new AtomicBoolean(false);
    }
}
