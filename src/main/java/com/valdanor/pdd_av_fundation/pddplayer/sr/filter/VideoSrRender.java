/*
 * Runs a per-frame super-resolution pass through srEngine, a Dispatcher obtained from
 * PnnManagerShell. ExternalTextureFilter writes the external frame into inputTextures[0], and
 * srEngine's error code is checked. YuvToRgbFilter then combines outputTextures[0] with the colour
 * of the original frame into a texture twice the frame size, and FinalFilter draws that to the
 * default framebuffer. init() and setBusinessInfo() must come before setFrameSize(), which starts
 * the engine; process() then runs on the GL thread each frame. process() returns false whenever
 * any step is skipped or fails.
 */
package com.valdanor.pdd_av_fundation.pddplayer.sr.filter;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.GLES20;
import android.os.Build;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.services.Dispatcher;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pdd_av_foundation.services.PlaceholderMarker;
import com.valdanor.pdd_av_foundation.services.PnnManagerShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoSrRender {
    private String tag = "SrRender#avpai#";

    private Object surface;
    private Context context;
    private String businessId;
    private String businessScene;
    private int frameWidth;
    private int frameHeight;
    /**
     * Created once in setBusinessInfo. While it is null, setFrameSize cannot start the engine and
     * process always returns false.
     */
    private Dispatcher srEngine = null;

    /**
     * Set only in setFrameSize after srEngine.start succeeds and never cleared, so the engine
     * starts at most once per instance.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Becomes true once srEngine.shouldRetry accepts the texture pair, so texture setup runs only
     * until the first success. Below API 21 it is never set, so process always returns false.
     */
    private AtomicBoolean texturesBound = new AtomicBoolean(false);
    private AtomicBoolean srEnabled = new AtomicBoolean(false);

    private int[] outputTextures = null;
    private int[] inputTextures = null;

    /**
     * The same instance is passed to both srEngine.start and srEngine.stop.
     */
    private PlaceholderMarker callback = new PlaceholderMarker() {
    };

    private ExternalTextureFilter inputFilter;
    private YuvToRgbFilter outputFilter;
    private FinalFilter finalFilter;

    /**
     * This instance's hashCode serves both as the log suffix and as the id passed to srEngine.
     */
    private long renderId = hashCode();
    public static boolean enabled = true;

    public VideoSrRender(Object surface) {
        tag += renderId;

        this.surface = surface;

        PlayerLogger.i(tag, "new VideoSrRender");

        inputFilter = new ExternalTextureFilter(tag);
        outputFilter = new YuvToRgbFilter(tag);
        finalFilter = new FinalFilter(tag);

    }

    public void init() {
        PlayerLogger.i(tag, "init");

        inputFilter.init();
        outputFilter.init();
        finalFilter.init();

    }

    public void setBusinessInfo(Context context, String businessId, String businessScene) {
        PlayerLogger.i(tag, "", "setBusinessInfo:" + businessId + "." + businessScene);

        this.context = context;
        this.businessId = businessId;
        this.businessScene = businessScene;

        if (srEngine == null) {
            srEngine = PnnManagerShell.createPnnManager();
        }

        if (initialized.get()) {
            // Re-evaluates the switch for the new business values only once the engine has
            // started; before that, setFrameSize makes the decision.
            boolean srEnabled = InnerPlayerGreyUtil.enableVideoSr(this.businessId, this.businessScene);
            this.srEnabled.set(srEnabled);
        }
    }

    public boolean process(int textureId, FloatBuffer vb, FloatBuffer mvb, FloatBuffer tb, FloatBuffer mtb, float[] textureMatrix, int width, int height) {
        if (!initialized.get()) {
            return false;
        }

        if (!isTargetSize()) {
            return false;
        }

        if (!srEnabled.get()) {
            return false;
        }

        // EGLDisplay.getNativeHandle requires API 21, hence this version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!texturesBound.get()) {
                // Each attempt deletes the previous pair and generates fresh texture names, until
                // binding succeeds.
                recreateTextures();

                EGLDisplay display = EGL14.eglGetCurrentDisplay();
                // Reading the field once means the null check and the call use the same reference.
                Dispatcher srEngine = this.srEngine;
                if (srEngine != null && (this.outputTextures != null && this.outputTextures.length > 0) && (inputTextures != null && inputTextures.length > 0)) {
                    boolean result = srEngine.shouldRetry(context, renderId, display.getNativeHandle(), inputTextures[0], outputTextures[0], surface);
                    texturesBound.set(result);
                    if (result) {
                        // The input framebuffer takes the frame size, e.g. 540x960, while the
                        // output gets 1080x1920 from the doubling below.
                        inputFilter.prepareOutput(inputTextures, frameWidth, frameHeight);
                        // Super-resolution output is twice the frame size
                        outputFilter.setFrameSize(frameWidth * 2, frameHeight * 2);
                    }

                    PlayerLogger.i(tag, "bindSrData result:" + result);
                } else {
                    return false;
                }

            }
        }

        if (!texturesBound.get() || !initialized.get() || srEngine == null) {
            return false;
        }

        if (outputTextures == null || outputTextures.length <= 0) {
            return false;
        }

        // 输入纹理设置
        boolean inputSet = inputFilter.renderToFramebuffer(textureId, vb, tb, textureMatrix);
        if (inputSet) {
            // Only 0 counts as success; any other code ends the frame with false, even though the
            // input pass has already drawn.
            int result = srEngine.getErrorCode(context, renderId);
            if (result == 0) {
                // outputTextures[0] supplies luma and the external frame supplies chroma. A
                // negative id means the output framebuffer was never set up.
                int outputTextureId = outputFilter.renderToTexture(outputTextures[0], textureId, vb, tb, textureMatrix);
                if (outputTextureId < 0) {
                    PlayerLogger.e(tag, "pnnManager detectSr onDrawFrameBuffer fail");
                    return false;
                } else {
                    // The filters left the viewport at their own output sizes, so it is reset to
                    // the caller's size before drawing with the mvb and mtb buffers.
                    GLES20.glViewport(0,0, width, height);
                    finalFilter.draw(outputTextureId, mvb, mtb);
                    PlayerLogger.d(tag, "pnnManager detectSr success");
                    return true;
                }
            } else {
                PlayerLogger.e(tag, "pnnManager detectSr fail");
                return false;
            }
        } else {
            PlayerLogger.e(tag, "inputFilter onDrawFrameBuffer fail");
            return false;
        }

    }

    public void setFrameSize(int width, int height) {
        PlayerLogger.i(tag, "setFrameSize width:" + width + " height:" + height + " frameWidth:" + frameWidth + " frameHeight:" + frameHeight);

        this.frameWidth = width;
        this.frameHeight = height;

        if (!isTargetSize()) {
            return;
        }
        // Outside debug mode the size is recorded, but srEnabled is left unchanged and the engine
        // is never started.
        if (!PerfMonitorShell.getInstance().isDebugMode()) {
            return;
        }

        boolean srEnabled = InnerPlayerGreyUtil.enableVideoSr(businessId, businessScene);
        this.srEnabled.set(srEnabled);
        if (srEnabled && !initialized.get() && srEngine != null) {
            srEngine.start(context, callback, 1);
            initialized.set(true);
        }

    }

    public void release() {
        PlayerLogger.i(tag, "release");
        // Decides from the current business values rather than from srEnabled. No GL textures or
        // framebuffers are deleted here.
        boolean enableVideoSr = InnerPlayerGreyUtil.enableVideoSr(businessId, businessScene);
        if (enableVideoSr && srEngine != null && context != null) {
            srEngine.stop(context, callback, 1);
        }
    }

    // Super-resolution only runs for 540x960 frames
    private boolean isTargetSize() {
        // A 960x540 frame fails this check.
        return frameWidth == 540 && frameHeight == 960;
    }

    /**
     * Deletes only the first name of each old array, then generates one new name for each; no
     * texture storage is set here.
     */
    private void recreateTextures() {
        if (inputTextures != null) {
            GLES20.glDeleteTextures(1, inputTextures, 0);
        }
        inputTextures = new int[1];
        if (outputTextures != null) {
            GLES20.glDeleteTextures(1, outputTextures, 0);
        }
        outputTextures = new int[1];
        GLES20.glGenTextures(inputTextures.length, inputTextures, 0);
        GLES20.glGenTextures(outputTextures.length, outputTextures, 0);
        PlayerLogger.i(tag, "initTexture inputTexture:" + inputTextures[0] + " outputTexture:" + outputTextures[0]);
    }
}
