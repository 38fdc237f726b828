/*
 * Wraps the EGL10 lifecycle for one render thread. createEglContext initializes the default
 * display, picks an 8-bit RGBA config with a depth buffer, and creates an OpenGL ES 2 context
 * sharing objects with the context given to the constructor. createSurface or createDummySurface
 * binds that context to a window or a 1x1 pbuffer, swapBuffers presents, and destroySurface and
 * finish tear things down. Config, context and surface work goes through three small interfaces,
 * but the constructor always installs the private defaults. Display and context failures throw
 * RuntimeException, while a failed window surface or eglMakeCurrent returns false.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.render.gl;

import com.valdanor.logger.Logger2;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * Owns one EGL display, config, context and surface. eglMakeCurrent binds to the calling thread,
 * so setup, drawing and teardown belong on one thread. Call createEglContext first, then setView,
 * then createSurface or createDummySurface.
 */
public class EglHelper {
    private final ConfigChooser configChooser;
    private final ContextFactory contextFactory;
    private final SurfaceFactory surfaceFactory;
    private WeakReference<GlWindowTarget> viewRef;
    private final int eglVersion = 2;
    EGL10 egl = null;
    EGLDisplay eglDisplay;
    EGLConfig eglConfig = null;
    EGLSurface eglSurface;
    EGLContext eglContext = null;
    /**
     * Whatever the constructor receives is passed unchanged to eglCreateContext as the share
     * context.
     */
    EGLContext sharedContext = EGL10.EGL_NO_CONTEXT;
    private String logTag = "" + hashCode();

    public interface ConfigChooser {
        EGLConfig chooseConfig(EGL10 egl10, EGLDisplay eGLDisplay);
    }

    public interface ContextFactory {
        EGLContext createContext(EGL10 egl10, EGLDisplay eGLDisplay, EGLConfig eGLConfig, EGLContext eGLContext);

        void destroyContext(EGL10 egl10, EGLDisplay eGLDisplay, EGLContext eGLContext);
    }

    public interface SurfaceFactory {
        EGLSurface createWindowSurface(EGL10 egl10, EGLDisplay eGLDisplay, EGLConfig eGLConfig, Object obj);

        void destroySurface(EGL10 egl10, EGLDisplay eGLDisplay, EGLSurface eGLSurface);
    }

    /**
     * str only prefixes the log tag; eGLContext becomes the share context.
     */
    public EglHelper(EGLContext eGLContext, String str) {
        this.configChooser = new Rgb888ConfigChooser(true);
        this.contextFactory = new DefaultContextFactory();
        this.surfaceFactory = new DefaultWindowSurfaceFactory();
        this.logTag = str + "@" + hashCode();
        Logger2.info("EglRenderHelper", "[" + this.logTag + "]EglRenderHelper() " + eGLContext);
        this.sharedContext = eGLContext;
    }

    public void setView(WeakReference<GlWindowTarget> weakReference) {
        this.viewRef = weakReference;
    }

    public void createEglContext() {
        Logger2.warn("EglRenderHelper", "[" + this.logTag + "]createEGLContext tid=" + Thread.currentThread().getId());
        EGL10 egl10 = (EGL10) EGLContext.getEGL();
        this.egl = egl10;
        EGLDisplay eglGetDisplay = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        this.eglDisplay = eglGetDisplay;
        if (eglGetDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        }
        // eglInitialize writes the EGL major and minor version into this array; nothing reads them
        // afterwards.
        int[] iArr = new int[2];
        if (!this.egl.eglInitialize(eglGetDisplay, iArr)) {
            throw new RuntimeException("eglInitialize failed");
        }
        this.eglConfig = this.configChooser.chooseConfig(this.egl, this.eglDisplay);
        this.eglContext = this.contextFactory.createContext(this.egl, this.eglDisplay, this.eglConfig, this.sharedContext);
        EGLContext eGLContext = this.eglContext;
        // The field is cleared before throwing, so later createSurface calls fail with
        // "mEglContext not initialized" instead of using a bad handle. throwOnEglError always
        // throws.
        if (eGLContext == null || eGLContext == EGL10.EGL_NO_CONTEXT) {
            this.eglContext = null;
            throwOnEglError("createContext");
        }
        Logger2.warn("EglRenderHelper", "[" + this.logTag + "]createEGLContext " + this.eglContext + " tid=" + Thread.currentThread().getId());
        this.eglSurface = null;
    }

    public boolean createSurface() {
        Logger2.warn("EglRenderHelper", "[" + this.logTag + "]createSurface()  tid=" + Thread.currentThread().getId());
        // These four checks require that createEglContext has completed on this helper.
        if (this.egl == null) {
            throw new RuntimeException("egl not initialized");
        }
        if (this.eglDisplay == null) {
            throw new RuntimeException("eglDisplay not initialized");
        }
        if (this.eglConfig == null) {
            throw new RuntimeException("mEglConfig not initialized");
        }
        if (this.eglContext == null) {
            throw new RuntimeException("mEglContext not initialized");
        }
        // Destroys any previous surface first, which also unbinds the context from this thread
        // until eglMakeCurrent below.
        destroySurfaceInternal();
        // viewRef must have been set by setView. A cleared reference or a target with no native
        // window yields false, not an exception.
        GlWindowTarget glWindowTarget = this.viewRef.get();
        if (glWindowTarget == null || glWindowTarget.getNativeWindow() == null) {
            this.eglSurface = null;
        } else {
            this.eglSurface = this.surfaceFactory.createWindowSurface(this.egl, this.eglDisplay, this.eglConfig, glWindowTarget.getNativeWindow());
        }
        EGLSurface eGLSurface = this.eglSurface;
        if (eGLSurface == null || eGLSurface == EGL10.EGL_NO_SURFACE) {
            // 12299 is EGL_BAD_NATIVE_WINDOW; other errors return false without a log line.
            if (this.egl.eglGetError() == 12299) {
                Logger2.error("EglRenderHelper", "[" + this.logTag + "]createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
            }
            return false;
        }
        EGL10 egl10 = this.egl;
        EGLDisplay eGLDisplay = this.eglDisplay;
        EGLSurface eGLSurface2 = this.eglSurface;
        // The same surface serves for both drawing and reading; true means the context is now
        // current on the calling thread.
        if (egl10.eglMakeCurrent(eGLDisplay, eGLSurface2, eGLSurface2, this.eglContext)) {
            Logger2.warn("EglRenderHelper", "[" + this.logTag + "]createEGLSurface() " + this.eglSurface);
            return true;
        }
        logEglError("EglRenderHelper", "eglMakeCurrent", this.egl.eglGetError());
        return false;
    }

    private EGLSurface createPbufferSurface(int i, int i2) {
        // The attribute list is width i, height i2, then the terminator. Failure throws here,
        // unlike the window path, which returns false.
        EGLSurface eglCreatePbufferSurface = this.egl.eglCreatePbufferSurface(this.eglDisplay, this.eglConfig, new int[]{12375, i, 12374, i2, 12344});
        if (eglCreatePbufferSurface != EGL10.EGL_NO_SURFACE) {
            return eglCreatePbufferSurface;
        }
        throw new RuntimeException("Failed to create pixel buffer surface with size " + i + "x" + i2 + ": 0x" + Integer.toHexString(this.egl.eglGetError()));
    }

    public boolean createDummySurface() {
        Logger2.warn("EglRenderHelper", "[" + this.logTag + "]createDummySurface()  tid=" + Thread.currentThread().getId());
        if (this.egl == null) {
            throw new RuntimeException("egl not initialized");
        }
        if (this.eglDisplay == null) {
            throw new RuntimeException("eglDisplay not initialized");
        }
        if (this.eglConfig == null) {
            throw new RuntimeException("mEglConfig not initialized");
        }
        if (this.eglContext == null) {
            throw new RuntimeException("mEglContext not initialized");
        }
        destroySurfaceInternal();
        // A 1x1 pbuffer lets the context become current for offscreen work when there is no
        // window.
        this.eglSurface = createPbufferSurface(1, 1);
        EGLSurface eGLSurface = this.eglSurface;
        if (eGLSurface == null || eGLSurface == EGL10.EGL_NO_SURFACE) {
            if (this.egl.eglGetError() == 12299) {
                Logger2.error("EglRenderHelper", "[" + this.logTag + "]createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
            }
            return false;
        }
        EGL10 egl10 = this.egl;
        EGLDisplay eGLDisplay = this.eglDisplay;
        EGLSurface eGLSurface2 = this.eglSurface;
        if (egl10.eglMakeCurrent(eGLDisplay, eGLSurface2, eGLSurface2, this.eglContext)) {
            Logger2.warn("EglRenderHelper", "[" + this.logTag + "]createDummySurface() " + this.eglSurface);
            return true;
        }
        logEglError("EglRenderHelper", "eglMakeCurrent", this.egl.eglGetError());
        return false;
    }

    public GL createGL() {
        Logger2.warn("EglRenderHelper", "[" + this.logTag + "]createGL()  tid=" + Thread.currentThread().getId());
        EGLContext eGLContext = this.eglContext;
        if (eGLContext != null) {
            // Returns null before createEglContext or after finish.
            return eGLContext.getGL();
        }
        return null;
    }

    /**
     * Returns the EGL error code on failure and otherwise 12288, which is EGL_SUCCESS; callers
     * compare against that value, not a boolean.
     */
    public int swapBuffers() {
        if (!this.egl.eglSwapBuffers(this.eglDisplay, this.eglSurface)) {
            return this.egl.eglGetError();
        }
        return 12288;
    }

    public void destroySurface() {
        Logger2.warn("EglRenderHelper", "[" + this.logTag + "]destroySurface() tid=" + Thread.currentThread().getId());
        destroySurfaceInternal();
    }

    private void destroySurfaceInternal() {
        EGLSurface eGLSurface = this.eglSurface;
        if (eGLSurface == null || eGLSurface == EGL10.EGL_NO_SURFACE) {
            return;
        }
        // Unbinds context and surface from this thread before destroying the surface; nothing is
        // current afterwards until a create method runs again.
        this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        this.surfaceFactory.destroySurface(this.egl, this.eglDisplay, this.eglSurface);
        this.eglSurface = null;
    }

    /**
     * Destroys the context, then terminates the display. It does not touch eglSurface, so
     * releasing the surface is left to destroySurface.
     */
    public void finish() {
        Logger2.warn("EglRenderHelper", "[" + this.logTag + "]finish() tid=" + Thread.currentThread().getId());
        if (this.eglContext != null) {
            this.contextFactory.destroyContext(this.egl, this.eglDisplay, this.eglContext);
            this.eglContext = null;
        }
        EGLDisplay eGLDisplay = this.eglDisplay;
        if (eGLDisplay != null) {
            this.egl.eglTerminate(eGLDisplay);
            this.eglDisplay = null;
        }
    }

    private void throwOnEglError(String str) {
        throwEglException(str, this.egl.eglGetError());
    }

    /**
     * Logs, then throws a RuntimeException whose message carries the operation name and the
     * numeric error code.
     */
    public static void throwEglException(String str, int i) {
        String eglErrorMessage = getEglErrorMessage(str, i);
        Logger2.error("EglRenderHelper", "[]throwEglException tid=" + Thread.currentThread().getId() + " " + eglErrorMessage);
        throw new RuntimeException(eglErrorMessage);
    }

    public static void logEglError(String str, String str2, int i) {
        Logger2.warn("EglRenderHelper", "[]" + getEglErrorMessage(str2, i));
    }

    private static String getEglErrorMessage(String str, int i) {
        // The error code appears as a decimal number inside the message text.
        return str + " failed:   + EGLLogWrapper.getErrorString(" + i + ")";
    }

    /**
     * Checks whatever EGL reports as current on the calling thread, not this helper's own fields,
     * so another helper's context made current here also counts. The context, its GL, the display,
     * and the draw and read surfaces must all be non-null.
     */
    public boolean isContextReady() {
        boolean z;
        EGL10 egl10 = this.egl;
        boolean z2 = false;
        if (egl10 == null) {
            return false;
        }
        boolean z3 = egl10.eglGetCurrentContext() != null;
        boolean z4 = z3 && this.egl.eglGetCurrentContext().getGL() != null;
        boolean z5 = this.egl.eglGetCurrentDisplay() != null;
        boolean z6 = this.egl.eglGetCurrentSurface(EGL10.EGL_DRAW) != null;
        if (this.egl.eglGetCurrentSurface(EGL10.EGL_READ) != null) {
            z = true;
        } else {
            z = false;
        }
        if (z3 && z4 && z5 && z6 && z) {
            z2 = true;
        }
        if (!z2) {
            Logger2.error("EglRenderHelper", "[" + this.logTag + "]Context Not Ready");
        }
        return z2;
    }

    private abstract class BaseConfigChooser implements ConfigChooser {
        protected int[] configSpec;

        abstract EGLConfig filterConfigs(EGL10 egl10, EGLDisplay eGLDisplay, EGLConfig[] eGLConfigArr);

        public BaseConfigChooser(int[] iArr) {
            this.configSpec = appendEs2Attributes(iArr);
        }

        @Override // com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.EglHelper.ConfigChooser
        public EGLConfig chooseConfig(EGL10 egl10, EGLDisplay eGLDisplay) {
            // Works in two passes: the first call only counts matching configs into iArr, and the
            // second fills an array of that size. No match or any EGL failure throws
            // IllegalArgumentException.
            int[] iArr = new int[1];
            if (egl10.eglChooseConfig(eGLDisplay, this.configSpec, null, 0, iArr)) {
                int i = iArr[0];
                if (i <= 0) {
                    throw new IllegalArgumentException("No configs match configSpec");
                }
                EGLConfig[] eGLConfigArr = new EGLConfig[i];
                if (egl10.eglChooseConfig(eGLDisplay, this.configSpec, eGLConfigArr, i, iArr)) {
                    EGLConfig filterConfigs = filterConfigs(egl10, eGLDisplay, eGLConfigArr);
                    if (filterConfigs != null) {
                        return filterConfigs;
                    }
                    throw new IllegalArgumentException("No config chosen");
                }
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }
            throw new IllegalArgumentException("eglChooseConfig failed");
        }

        // Replaces the trailing EGL_NONE with an ES2 renderable type request and terminates the list again
        private int[] appendEs2Attributes(int[] iArr) {
            // Example: the 13-int list from ComponentSizeChooser keeps its first 12 ints, then
            // gets EGL_RENDERABLE_TYPE, 4 and EGL_NONE, making 15 ints. The last input element is
            // dropped whatever it holds, so callers must end their list with EGL_NONE.
            int length = iArr.length;
            int[] iArr2 = new int[length + 2];
            int i = length - 1;
            System.arraycopy(iArr, 0, iArr2, 0, i);
            iArr2[i] = EGL10.EGL_RENDERABLE_TYPE;
            iArr2[length] = 4;
            iArr2[length + 1] = EGL10.EGL_NONE;
            return iArr2;
        }
    }

    private class ComponentSizeChooser extends BaseConfigChooser {
        protected int alphaSize;
        protected int blueSize;
        protected int depthSize;
        protected int greenSize;
        protected int redSize;
        protected int stencilSize;
        /**
         * One-element scratch array reused by every getConfigAttrib call.
         */
        private int[] attribValue = new int[1];

        public ComponentSizeChooser(int i, int i2, int i3, int i4, int i5, int i6) {
            super(new int[]{EGL10.EGL_RED_SIZE, i, EGL10.EGL_GREEN_SIZE, i2, EGL10.EGL_BLUE_SIZE, i3, EGL10.EGL_ALPHA_SIZE, i4, EGL10.EGL_DEPTH_SIZE, i5, EGL10.EGL_STENCIL_SIZE, i6, EGL10.EGL_NONE});
            this.redSize = i;
            this.greenSize = i2;
            this.blueSize = i3;
            this.alphaSize = i4;
            this.depthSize = i5;
            this.stencilSize = i6;
        }

        // First config with at least the requested depth/stencil and exactly the requested color sizes
        @Override // com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.EglHelper.BaseConfigChooser
        public EGLConfig filterConfigs(EGL10 egl10, EGLDisplay eGLDisplay, EGLConfig[] eGLConfigArr) {
            // eglChooseConfig treats these sizes as minimums; this pass also requires the colour
            // sizes to equal the request exactly, so a config with 10-bit red is skipped. Returns
            // null when none match, and chooseConfig turns that into an exception.
            for (EGLConfig eGLConfig : eGLConfigArr) {
                int configAttrib = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_DEPTH_SIZE, 0);
                int configAttrib2 = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_STENCIL_SIZE, 0);
                if (configAttrib >= this.depthSize && configAttrib2 >= this.stencilSize) {
                    int configAttrib3 = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_RED_SIZE, 0);
                    int configAttrib4 = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_GREEN_SIZE, 0);
                    int configAttrib5 = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_BLUE_SIZE, 0);
                    int configAttrib6 = getConfigAttrib(egl10, eGLDisplay, eGLConfig, EGL10.EGL_ALPHA_SIZE, 0);
                    if (configAttrib3 == this.redSize && configAttrib4 == this.greenSize && configAttrib5 == this.blueSize && configAttrib6 == this.alphaSize) {
                        return eGLConfig;
                    }
                }
            }
            return null;
        }

        private int getConfigAttrib(EGL10 egl10, EGLDisplay eGLDisplay, EGLConfig eGLConfig, int i, int i2) {
            if (egl10.eglGetConfigAttrib(eGLDisplay, eGLConfig, i, this.attribValue)) {
                return this.attribValue[0];
            }
            // Falls back to the default i2 when the query fails. Every call here passes 0, so a
            // failed depth query passes only when no depth was requested.
            return i2;
        }
    }

    private class Rgb888ConfigChooser extends ComponentSizeChooser {
        public Rgb888ConfigChooser(boolean z) {
            // Asks for 8 bits each of red, green, blue and alpha, a 16-bit depth buffer when z is
            // true, and no stencil; EglHelper's constructor passes true.
            super(8, 8, 8, 8, z ? 16 : 0, 0);
        }
    }

    private class DefaultContextFactory implements ContextFactory {
        private int eglContextClientVersion = 12440;

        @Override // com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.EglHelper.ContextFactory
        public EGLContext createContext(EGL10 egl10, EGLDisplay eGLDisplay, EGLConfig eGLConfig, EGLContext eGLContext) {
            // 12440 is EGL_CONTEXT_CLIENT_VERSION, so the list asks for an OpenGL ES 2 context
            // that shares objects with eGLContext.
            return egl10.eglCreateContext(eGLDisplay, eGLConfig, eGLContext, new int[]{this.eglContextClientVersion, 2, EGL10.EGL_NONE});
        }

        @Override // com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.EglHelper.ContextFactory
        public void destroyContext(EGL10 egl10, EGLDisplay eGLDisplay, EGLContext eGLContext) {
            // Failure throws, so finish stops before it terminates the display.
            if (!egl10.eglDestroyContext(eGLDisplay, eGLContext)) {
                Logger2.error("DefaultContextFactory", "[]display:" + eGLDisplay + " context: " + eGLContext + " tid=" + Thread.currentThread().getId());
                EglHelper.throwEglException("eglDestroyContex", egl10.eglGetError());
            }
        }
    }

    private static class DefaultWindowSurfaceFactory implements SurfaceFactory {
        @Override // com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.EglHelper.SurfaceFactory
        public EGLSurface createWindowSurface(EGL10 egl10, EGLDisplay eGLDisplay, EGLConfig eGLConfig, Object obj) {
            try {
                return egl10.eglCreateWindowSurface(eGLDisplay, eGLConfig, obj, null);
            } catch (IllegalArgumentException e) {
                Logger2.error("EglRenderHelper", "[]eglCreateWindowSurface" + e);
                return null;
            }
        }

        @Override // com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.EglHelper.SurfaceFactory
        public void destroySurface(EGL10 egl10, EGLDisplay eGLDisplay, EGLSurface eGLSurface) {
            egl10.eglDestroySurface(eGLDisplay, eGLSurface);
        }
    }
}
