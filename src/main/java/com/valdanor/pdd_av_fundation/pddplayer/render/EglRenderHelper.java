/*
 * Owns one EGL10 display, config, context and surface for OpenGL ES drawing onto a native window
 * or a 1x1 pixel buffer. createEglContext must run first: it initializes the default display,
 * picks an RGBA 8888 config with a 16-bit depth buffer, and creates a context that shares with the
 * constructor's context. createSurface or createDummySurface then replaces any earlier surface and
 * makes it current on the calling thread. swapBuffers presents the surface, and destroySurface
 * followed by finish tear everything down. No method locks, and EGL binds contexts per thread, so
 * calls that rely on the current context must come from the thread that made it current.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render;

import android.opengl.EGL14;

import com.valdanor.pdd_av_fundation.pddplayer.surface2.NativeRenderTarget;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * create Egl config environment for rendering.
 */

public class EglRenderHelper {
    /**
     * Null until createEglContext runs; isContextReady treats null here as not ready, while
     * swapBuffers uses it without a check.
     */
    EGL10 egl;

    EGLDisplay eglDisplay;

    EGLConfig eglConfig;

    EGLContext eglContext;

    EGLSurface eglSurface;

    /**
     * Must be set before createSurface, which dereferences it without a check; a cleared reference
     * is handled like a missing window.
     */
    private WeakReference<NativeRenderTarget> nativeWindowRef;

    private String TAG = hashCode() + "";

    /**
     * defaultContext becomes the share context in createEglContext; passing EGL10.EGL_NO_CONTEXT
     * gives an unshared context. This assignment runs after the field initializer that sets the
     * same default.
     */
    public EglRenderHelper(EGLContext defaultContext, String tag) {
        PlayerLogger.i("EglRenderHelper", TAG = tag + "@" + hashCode(), "EglRenderHelper() " + defaultContext);
        this.defaultContext = defaultContext;
    }

    /**
     * Asks for 8 bits in each of red, green, blue and alpha, no stencil, and a 16-bit depth buffer
     * only when withDepthBuffer is true.
     */
    private class Rgb888ConfigChooser extends ComponentSizeChooser {
        public Rgb888ConfigChooser(boolean withDepthBuffer) {
            super(8, 8, 8, 8, withDepthBuffer ? 16 : 0, 0);
        }
    }

    private class ComponentSizeChooser extends BaseConfigChooser {
        public ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
            // The list has EGL_NONE as its last element, which expandConfigSpec relies on when it
            // appends the renderable-type pair.
            super(new int[]{EGL10.EGL_RED_SIZE, redSize, EGL10.EGL_GREEN_SIZE, greenSize, EGL10.EGL_BLUE_SIZE, blueSize, EGL10.EGL_ALPHA_SIZE, alphaSize, EGL10
                    .EGL_DEPTH_SIZE, depthSize, EGL10.EGL_STENCIL_SIZE, stencilSize, EGL10.EGL_NONE});
            this.redSize = redSize;
            this.greenSize = greenSize;
            this.blueSize = blueSize;
            this.alphaSize = alphaSize;
            this.depthSize = depthSize;
            this.stencilSize = stencilSize;
        }

        /**
         * Returns the first config, in the order eglChooseConfig gave them, whose depth and
         * stencil are at least the requested sizes and whose colour sizes match exactly, or null.
         * With the request 8,8,8,8,16,0, a config with 8888 colour, depth 24 and stencil 8 passes,
         * while one with 565 colour fails.
         */
        @Override
        public EGLConfig filterConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            for (EGLConfig config : configs) {
                int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                if ((d >= depthSize) && (s >= stencilSize)) {
                    int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                    if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
                        return config;
                    }
                }
            }
            return null;
        }

        /**
         * Falls back to defaultValue when the query fails; with a default of 0, a failed depth or
         * stencil query still meets a request of 0.
         */
        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
            return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : defaultValue;
        }

        private int[] value = new int[1];

        protected int redSize;
        protected int greenSize;
        protected int blueSize;
        protected int alphaSize;
        protected int depthSize;
        protected int stencilSize;
    }

    private abstract class BaseConfigChooser implements EglConfigChooser {
        public BaseConfigChooser(int[] configSpec) {
            this.configSpec = expandConfigSpec(configSpec);
        }

        /**
         * Calls eglChooseConfig twice: first with no array to learn the match count, then with an
         * array of that size to fetch the configs, before filterConfigs narrows them. Throws
         * IllegalArgumentException when either call fails, when nothing matches, or when the
         * filter finds no exact colour match.
         */
        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] num_config = new int[1];
            if (!egl.eglChooseConfig(display, configSpec, null, 0, num_config)) {
                throw new IllegalArgumentException("eglChooseConfig failed");
            }
            int numConfigs = num_config[0];
            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }
            EGLConfig[] configs = new EGLConfig[numConfigs];
            if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config)) {
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }
            EGLConfig config = filterConfigs(egl, display, configs);
            if (config == null) {
                throw new IllegalArgumentException("No config chosen");
            }
            return config;
        }

        abstract EGLConfig filterConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs);

        /**
         * Swaps the trailing EGL_NONE for an EGL_RENDERABLE_TYPE of 4 followed by a new EGL_NONE,
         * so the array grows by two. The 13-entry spec from ComponentSizeChooser becomes 15
         * entries: indices 0 to 11 are copied, 12 holds the attribute, 13 the value 4 and 14
         * EGL_NONE.
         */
        private int[] expandConfigSpec(int[] configSpec) {
            int len = configSpec.length;
            int[] newConfigSpec = new int[len + 2];
            System.arraycopy(configSpec, 0, newConfigSpec, 0, len - 1);
            newConfigSpec[len - 1] = EGL10.EGL_RENDERABLE_TYPE;
            newConfigSpec[len] = 4;
            newConfigSpec[len + 1] = EGL10.EGL_NONE;
            return newConfigSpec;
        }

        protected int[] configSpec;
    }

    public interface EglConfigChooser {
        EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
    }

    public void setWindowHolder(WeakReference<NativeRenderTarget> windowHolder) {
        nativeWindowRef = windowHolder;
    }

    /**
     * Creates window surfaces with no attributes. An IllegalArgumentException from
     * eglCreateWindowSurface is logged and reported as a null surface, which createSurface treats
     * as failure.
     */
    private static class DefaultWindowSurfaceFactory implements EglWindowSurfaceFactory {

        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
            EGLSurface result = null;
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (IllegalArgumentException e) {
                PlayerLogger.e("EglRenderHelper", "", "eglCreateWindowSurface" + e);
            }
            return result;
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
        }
    }

    public interface EglWindowSurfaceFactory {

        EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);

        void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
    }

    public interface EglContextFactory {
        EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig, EGLContext defaultContext);

        void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
    }

    /**
     * Builds the attribute list {EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL_NONE}, so the
     * context asks for client version 2 and shares objects with defaultContext.
     */
    private class DefaultContextFactory implements EglContextFactory {
        private int contextClientVersion = EGL14.EGL_CONTEXT_CLIENT_VERSION;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config, EGLContext defaultContext) {
            int[] attribList = {contextClientVersion, clientVersion, EGL10.EGL_NONE};

            return egl.eglCreateContext(display, config, defaultContext, attribList);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            // A failed destroy is logged with the display, context and thread id, then turned into
            // a RuntimeException.
            if (!egl.eglDestroyContext(display, context)) {
                PlayerLogger.e("DefaultContextFactory", "", "display:" + display + " context: " + context + " tid=" + Thread.currentThread().getId());
                EglRenderHelper.throwEglException("eglDestroyContex", egl.eglGetError());
            }
        }
    }

    private final int clientVersion = 2;

    private final EglConfigChooser configChooser = new Rgb888ConfigChooser(true);

    private final EglContextFactory contextFactory = new DefaultContextFactory();

    private final EglWindowSurfaceFactory surfaceFactory = new DefaultWindowSurfaceFactory();

    EGLContext defaultContext = EGL10.EGL_NO_CONTEXT;

    /**
     * Throws RuntimeException when the default display is missing or cannot be initialized, and
     * passes on the chooser's IllegalArgumentException. On a null or EGL_NO_CONTEXT result it
     * clears eglContext before throwing, so later surface calls fail their checks. Nothing is made
     * current here; eglSurface is reset to null for the surface calls that follow.
     */
    public void createEglContext() {
        PlayerLogger.w("EglRenderHelper", TAG, "createEGLContext tid=" + Thread.currentThread().getId());
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        }

        int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version)) {
            throw new RuntimeException("eglInitialize failed");
        }

        eglConfig = configChooser.chooseConfig(egl, eglDisplay);
        eglContext = contextFactory.createContext(egl, eglDisplay, eglConfig, defaultContext);
        if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
            eglContext = null;
            throwEglError("createContext");
        }
        PlayerLogger.w("EglRenderHelper", TAG, "createEGLContext " + eglContext + " tid=" + Thread.currentThread().getId());
        eglSurface = null;
    }

    public boolean createSurface() {
        PlayerLogger.w("EglRenderHelper", TAG, "createSurface()  tid=" + Thread.currentThread().getId());

        if (egl == null) {
            throw new RuntimeException("egl not initialized");
        }
        if (eglDisplay == null) {
            throw new RuntimeException("eglDisplay not initialized");
        }
        if (eglConfig == null) {
            throw new RuntimeException("mEglConfig not initialized");
        }

        if (eglContext == null) {
            throw new RuntimeException("mEglContext not initialized");
        }

        // Any earlier surface is unbound and destroyed first, so a failure below leaves no surface
        // rather than the old one.
        destroyCurrentSurface();

        // A collected render target, or one without a native window, gives no surface, and the
        // method returns false without creating one.
        NativeRenderTarget nativeWindow = nativeWindowRef.get();
        if ((nativeWindow == null) || (nativeWindow.getNativeWindow() == null)) {
            eglSurface = null;
        } else {
            eglSurface = surfaceFactory.createWindowSurface(egl, eglDisplay, eglConfig, nativeWindow.getNativeWindow());
        }
        if ((eglSurface == null) || (eglSurface == EGL10.EGL_NO_SURFACE)) {
            // Only EGL_BAD_NATIVE_WINDOW is logged; every failure here returns false instead of
            // throwing.
            int error = egl.eglGetError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                PlayerLogger.e("EglRenderHelper", TAG, "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
            }
            return false;
        }

        // The same surface serves for drawing and reading, bound with this helper's context on the
        // calling thread.
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            logEglError("EglRenderHelper", "eglMakeCurrent", egl.eglGetError());
            return false;
        }
        PlayerLogger.w("EglRenderHelper", TAG, "createEGLSurface() " + eglSurface);
        return true;
    }

    /**
     * Throws RuntimeException with the size and the hex EGL error when no surface is created, so
     * callers never receive EGL_NO_SURFACE from here.
     */
    private EGLSurface createPbufferSurface(int width, int height) {
        int[] attrs = {EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE};
        EGLSurface result = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, attrs);
        if (result == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Failed to create pixel buffer surface with size " + width + "x" + height + ": 0x" + Integer.toHexString(egl.eglGetError()));
        }
        return result;
    }

    /**
     * Binds the context to a 1x1 pixel buffer so GL calls can run without a window. Unlike
     * createSurface, a pixel buffer failure throws from createPbufferSurface; only a failed
     * eglMakeCurrent returns false.
     */
    public boolean createDummySurface() {
        PlayerLogger.w("EglRenderHelper", TAG, "createDummySurface()  tid=" + Thread.currentThread().getId());
        if (egl == null) {
            throw new RuntimeException("egl not initialized");
        }
        if (eglDisplay == null) {
            throw new RuntimeException("eglDisplay not initialized");
        }
        if (eglConfig == null) {
            throw new RuntimeException("mEglConfig not initialized");
        }
        if (eglContext == null) {
            throw new RuntimeException("mEglContext not initialized");
        }
        destroyCurrentSurface();
        eglSurface = createPbufferSurface(1, 1);
        if ((eglSurface == null) || (eglSurface == EGL10.EGL_NO_SURFACE)) {
            int error = egl.eglGetError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                PlayerLogger.e("EglRenderHelper", TAG, "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
            }
            return false;
        }

        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            logEglError("EglRenderHelper", "eglMakeCurrent", egl.eglGetError());
            return false;
        }
        PlayerLogger.w("EglRenderHelper", TAG, "createDummySurface() " + eglSurface);
        return true;
    }

    public GL createGL() {
        PlayerLogger.w("EglRenderHelper", TAG, "createGL()  tid=" + Thread.currentThread().getId());
        return eglContext != null ? eglContext.getGL() : null;
    }

    /**
     * Returns EGL_SUCCESS, or on failure the code from eglGetError; createEglContext must have
     * run, since egl is used without a check.
     */
    public int swapBuffers() {
        if (!egl.eglSwapBuffers(eglDisplay, eglSurface)) {
            return egl.eglGetError();
        }
        return EGL10.EGL_SUCCESS;
    }

    public void destroySurface() {
        PlayerLogger.w("EglRenderHelper", TAG, "destroySurface() tid=" + Thread.currentThread().getId());
        destroyCurrentSurface();
    }

    /**
     * Unbinds display, context and surface from the thread before destroying the surface, so it is
     * not current on this thread when destroyed. Does nothing when no surface exists.
     */
    private void destroyCurrentSurface() {
        if ((eglSurface != null) && (eglSurface != EGL10.EGL_NO_SURFACE)) {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            surfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
            eglSurface = null;
        }
    }

    /**
     * Destroys the context, which may throw, and then terminates the display. eglSurface is left
     * alone, so destroySurface must come first. egl stays set, so isContextReady can still query
     * it afterwards.
     */
    public void finish() {
        PlayerLogger.w("EglRenderHelper", TAG, "finish() tid=" + Thread.currentThread().getId());
        if (eglContext != null) {
            contextFactory.destroyContext(egl, eglDisplay, eglContext);
            eglContext = null;
        }
        if (eglDisplay != null) {
            egl.eglTerminate(eglDisplay);
            eglDisplay = null;
        }
    }

    private void throwEglError(String function) {
        throwEglException(function, egl.eglGetError());
    }

    public static void throwEglException(String function, int error) {
        String message = formatEglError(function, error);
        PlayerLogger.e("EglRenderHelper", "", "throwEglException tid=" + Thread.currentThread().getId() + " " + message);
        throw new RuntimeException(message);
    }

    public static void logEglError(String tag, String function, int error) {
        PlayerLogger.w("EglRenderHelper", "", formatEglError(function, error));
    }

    private static String formatEglError(String function, int error) {
        return function + " failed:   + EGLLogWrapper.getErrorString(" + error + ")";
    }

    /**
     * Checks the calling thread's current EGL binding, not this helper's fields. It is true only
     * when a context with a GL object, a display, and both draw and read surfaces are current. A
     * context made current by other code on the thread also counts; otherwise it logs and returns
     * false.
     */
    public boolean isContextReady() {
        if (egl == null) {
            return false;
        }
        boolean result;
        EGLContext currentContext = egl.eglGetCurrentContext();
        boolean gles = currentContext != null && currentContext != EGL10.EGL_NO_CONTEXT;
        gles = gles && (currentContext.getGL() != null);
        EGLDisplay currentDisplay = egl.eglGetCurrentDisplay();
        boolean displayValid = currentDisplay != null && currentDisplay != EGL10.EGL_NO_DISPLAY;
        EGLSurface drawSurface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        boolean drawReady = drawSurface != null && drawSurface != EGL10.EGL_NO_SURFACE;
        EGLSurface readSurface = egl.eglGetCurrentSurface(EGL10.EGL_READ);
        boolean readReady = readSurface != null && readSurface != EGL10.EGL_NO_SURFACE;
        result = gles && displayValid && drawReady && readReady;
        if (!result) {
            PlayerLogger.e("EglRenderHelper", TAG, "Context Not Ready");
        }
        return result;
    }
}
