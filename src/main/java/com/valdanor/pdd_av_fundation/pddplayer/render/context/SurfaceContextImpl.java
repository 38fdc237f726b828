/*
 * Implements SurfaceContext by owning one GL render thread and passing calls on to the renderer
 * that runs on it. The constructor builds a GLVideoRenderer and wraps it in a GLRenderThreadV2
 * whose EglHelper is built on the given EGL context. It then starts the thread and binds the
 * renderer back to it. Each method reaches the renderer through getRenderer() and a
 * GLRenderThreadApi cast, and setPaused also switches rendering on the thread itself. Once release
 * or finalize clears the thread field, setters do nothing and getters return null.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.context;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.EglHelper;
import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlThread;
import com.valdanor.pdd_av_fundation.pddplayer.render3.BundleEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderListener;
import com.valdanor.pdd_av_fundation.pddplayer.surface.SurfaceListener;
import com.valdanor.pdd_av_fundation.pddplayer.render2.GLRenderThreadApi;
import com.valdanor.pdd_av_fundation.pddplayer.render2.GLRenderThreadV2;
import com.valdanor.pdd_av_fundation.pddplayer.render2.GLVideoRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import javax.microedition.khronos.egl.EGLContext;

public class SurfaceContextImpl implements SurfaceContext {

    /**
     * This is the only handle to the render thread and, through getRenderer(), to the renderer.
     * Every method checks it for null, and release and finalize set it to null.
     */
    private GLRenderThreadV2 renderThread;

    /**
     * Identity-hash text that tells instances apart in the release log line.
     */
    private String logTag = "" + hashCode();

    /**
     * The uuid names the renderer, the EGL helper and the thread alike; eglContext goes only to
     * EglHelper.
     */
    public SurfaceContextImpl(EGLContext eglContext, String uuid, Object renderInstance) {
        GLRenderThreadApi glRenderThreadApi = new GLVideoRenderer(uuid, renderInstance);
        renderThread = new GLRenderThreadV2(glRenderThreadApi, new EglHelper(eglContext, uuid), uuid);
        renderThread.start();
        // From here on, renderer and thread reference each other: the thread received the renderer
        // in its constructor, and the renderer receives the thread through bindGlThread.
        glRenderThreadApi.bindGlThread(renderThread);
    }

    /**
     * Returns the live GLRenderThreadV2, or null once released, so callers must check before
     * posting to it.
     */
    @Override
    public GlThread getRenderThread() {
        return renderThread;
    }

    @Override
    public void setSurfaceListener(SurfaceListener wrapper) {
        // Every forwarder below repeats this guard. The call is dropped when the context is
        // released or when the thread's renderer does not implement GLRenderThreadApi.
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                glRenderThreadApi.setSurfaceListener(wrapper);
            }
        }
    }

    @Override
    public void setTextureListener(BundleEventListener listener) {
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                glRenderThreadApi.setTextureListener(listener);
            }
        }
    }

    @Override
    public void setRenderFstFrameWhenStop(boolean enabled) {
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                // The flag is passed unchanged to the renderer's setRenderFstFrameWhenStop.
                glRenderThreadApi.setRenderFstFrameWhenStop(enabled);
            }
        }
    }

    /**
     * Registered through the renderer's setRenderListener; this class keeps no copy of the
     * listener.
     */
    @Override
    public void setRenderErrorListener(RenderListener renderListener) {
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                glRenderThreadApi.setRenderListener(renderListener);
            }
        }
    }

    @Override
    public void setRenderHeightFromTop(int height) {
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                glRenderThreadApi.setRenderHeightFromTop(height);
            }
        }
    }

    /**
     * Both heights go to the renderer in one call; this class does no range checks, so any int
     * passes through.
     */
    @Override
    public void setZoomHeight(int topHeight, int bottomHeight) {
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                glRenderThreadApi.setZoomHeight(topHeight, bottomHeight);
            }
        }
    }

    @Override
    public void updateSurface() {
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                glRenderThreadApi.updateSurface();
            }
        }
    }

    @Override
    public void setPaused(boolean paused) {
        if (renderThread != null) {
            // The same flag drives the thread's rendering switch first, then the renderer's
            // zoom switch.
            this.renderThread.setRendering(paused);
            GlRenderer glRenderer = this.renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                glRenderThreadApi.enableZoom(paused);
            }
        }
    }

    /**
     * Null when released, when the renderer lacks GLRenderThreadApi, or whenever the renderer
     * itself returns null.
     */
    @Override
    public Bitmap getFirstFrame() {
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                return glRenderThreadApi.getFirstFrame();
            }
        }
        return null;
    }

    /**
     * The bitmap and isLastFrame go to the renderer unchanged; after release the bitmap is not
     * drawn.
     */
    @Override
    public void drawBitmap(Bitmap bitmap, boolean isLastFrame) {
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                glRenderThreadApi.drawBitmap(bitmap, isLastFrame);
            }
        }
    }


    @Override
    public void release() {
        // The log line is written on every call, even when the context is already released.
        PlayerLogger.i("SurfaceContextImplV2", logTag, "release .");
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                // Teardown releases the renderer, ends the GL thread and waits for it to exit
                // (requestRender holds the thread's exit-and-wait), then drops the reference. A
                // second call does nothing because the field is already null.
                glRenderThreadApi.releaseAll();
            }
            renderThread.requestRender();
            // From now on the forwarders drop their calls, and getRenderThread, getStats and
            // getFirstFrame return null.
            renderThread = null;
        }
    }

    /**
     * Serves as a backstop for a context collected without release. It repeats release's teardown
     * on the finalizer thread, minus the log line, and after release the null field makes it do
     * nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (renderThread != null) {
                GlRenderer glRenderer = renderThread.getRenderer();
                if (glRenderer instanceof GLRenderThreadApi) {
                    GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                    glRenderThreadApi.releaseAll();
                }
                renderThread.requestRender();
                renderThread = null;
            }
        } finally {
            // Runs even when teardown throws, so the superclass finalizer still gets its turn.
            super.finalize();
        }
    }

    @Override
    public void setLooping(boolean looping) {
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                glRenderThreadApi.setLooping(looping);
            }
        }
    }

    /**
     * The context and both ids are forwarded as given; nulls are not filtered here.
     */
    @Override
    public void setBusinessInfo(Context context, String businessId, String subBusinessId) {
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                glRenderThreadApi.setBusinessInfo(context, businessId, subBusinessId);
            }
        }
    }

    /**
     * Returns the renderer's stats bundle, or null after release.
     */
    @Override
    public Bundle getStats() {
        if (renderThread != null) {
            GlRenderer glRenderer = renderThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                GLRenderThreadApi glRenderThreadApi = (GLRenderThreadApi) glRenderer;
                return glRenderThreadApi.getStats();
            }
        }
        return null;
    }
}
