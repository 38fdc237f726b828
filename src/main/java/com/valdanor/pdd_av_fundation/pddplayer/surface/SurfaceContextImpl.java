/*
 * Builds and owns one GL render thread for a video surface and forwards each SurfaceContext call
 * to that thread's renderer. The constructor creates a GLVideoRenderer from desc and options,
 * wraps it in a GlRenderThread with an EglRenderHelper that shares the given EGL context, and
 * starts the thread. Each later call looks up the renderer through the thread and does nothing, or
 * returns null, when the thread field has been cleared or the thread reports no renderer. Teardown
 * runs through release, or through finalize if release was never called: the renderer frees its
 * resources first, and then the caller blocks until the thread exits.
 */
package com.valdanor.pdd_av_fundation.pddplayer.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.valdanor.pdd_av_fundation.pddplayer.render3.BundleEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.EglRenderHelper;
import com.valdanor.pdd_av_fundation.pddplayer.render.GLVideoRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.render.GlRenderThread;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderController;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.Renderer;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import javax.microedition.khronos.egl.EGLContext;

public class SurfaceContextImpl implements SurfaceContext {

    /**
     * Set once in create and cleared by release or finalize; null here is the "released" state
     * that every method checks first.
     */
    private RenderController renderThread;
    /**
     * Identity hash of this instance as text, used only to tell instances apart in log lines.
     */
    private String tag;

    public SurfaceContextImpl(EGLContext sharedContext, String desc, Object options) {
        create(sharedContext, desc, options);
        this.tag = this.hashCode() + "";
    }

    /**
     * Links the renderer and thread both ways: the thread is built around the renderer, and the
     * renderer gets the thread back as its RenderController once the thread has started.
     */
    private void create(EGLContext sharedContext, String desc, Object options) {
        Renderer renderer = new GLVideoRenderer(desc,options);
        renderThread = new GlRenderThread(renderer, new EglRenderHelper(sharedContext,desc),desc);
        renderThread.start();
        renderer.setRenderController(renderThread);
    }

    @Override
    public RenderController getRenderThread() {
        return renderThread;
    }

    @Override
    public void setSurfaceListener(SurfaceListener listener) {
        if (renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                renderer.setSurfaceListener(listener);
            }
        }
    }

    @Override
    public void setTextureListener(BundleEventListener listener) {
        if (renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                renderer.setTextureListener(listener);
            }
        }
    }

    @Override
    public void setRenderFstFrameWhenStop(boolean enabled) {
        if(renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                renderer.setRenderFstFrameWhenStop(enabled);
            }
        }
    }

    @Override
    public void setRenderHeightFromTop(int mode) {
        if (renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                renderer.setRenderHeightFromTop(mode);
            }
        }
    }

    /**
     * The same flag goes to two places: the thread's setReleaseRequested and the renderer's
     * setLooping.
     */
    @Override
    public void setRenderEnabled(boolean shouldRender) {
        if(renderThread != null) {
            renderThread.setReleaseRequested(shouldRender);
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                renderer.setLooping(shouldRender);
            }
        }
    }

    @Override
    public Bitmap getSnapshot() {
        if(renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                // Returns whatever frame the renderer currently holds as its first frame, fetched
                // synchronously on the caller's thread; no new frame is captured here.
                return renderer.getFirstFrame();
            }
        }
        // Reached after release, or when the thread has no renderer.
        return null;
    }

    @Override
    public void setRenderErrorListener(RenderListener renderListener) {
        if(renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                renderer.setRenderErrorListener(renderListener);
            }
        }
    }

    @Override
    public void flush() {
        if(renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                // Flush maps to updateSurface on the renderer.
                renderer.updateSurface();
            }
        }
    }

    @Override
    public void drawBitmap(Bitmap bmp, boolean mirror) {
        if(renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                renderer.setCoverImage(bmp, mirror);
            }
        }
    }

    @Override
    public void release() {
        // Releases the renderer before waiting for the thread to exit. Nulling the field makes a
        // second release, and the later finalize, do nothing beyond logging.
        PlayerLogger.i("SurfaceContextImpl", tag, "release .");
        if (renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                renderer.releaseAll();
            }
            renderThread.requestExitAndWait();
            renderThread = null;
        }
    }

    /**
     * Does the same teardown as release for instances that are collected without an explicit
     * release; if release already ran, the null field skips it.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (renderThread != null) {
                Renderer renderer = renderThread.getRenderer();
                if(renderer != null) {
                    renderer.releaseAll();
                }
                renderThread.requestExitAndWait();
                renderThread = null;
            }
        } finally {
            // Runs in finally so the superclass finalizer still runs even if releaseAll or the
            // thread join throws.
            super.finalize();
        }
    }

    @Override
    public void setDebugMode(boolean enabled) {
        if(renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                renderer.setHdrEnabled(enabled);
            }
        }
    }

    /**
     * The three arguments pass through in order as context, business id and sub-business id.
     */
    @Override
    public void setBusinessInfo(Context sharedContext, String name, String desc) {
        if(renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                renderer.setBusinessInfo(sharedContext, name, desc);
            }
        }
    }

    /**
     * The two values pass through in order; the interface names them topHeight and bottomHeight.
     */
    @Override
    public void setZoomHeight(int width, int height) {
        if(renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                renderer.setZoomHeight(width,height);
            }
        }

    }

    @Override
    public Bundle getStatus() {
        if(renderThread != null) {
            Renderer renderer = renderThread.getRenderer();
            if(renderer != null) {
                // The renderer's debug-info bundle is the status returned to callers; it is null
                // once released.
                return renderer.getDebugInfo();
            }
        }
        return null;
    }
}
