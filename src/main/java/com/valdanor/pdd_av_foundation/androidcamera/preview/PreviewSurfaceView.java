/*
 * A GLSurfaceView that resizes itself to an aspect ratio and forwards touch and lifecycle events
 * to a TouchListener. After the superclass measures, onMeasure applies one of two rules. If
 * preLimitRatio has two positive sides it applies that width:height ratio; otherwise it adjusts by
 * aspectRatio according to previewPolicy. Both paths may record the unadjusted size in
 * originViewSize and store the adjusted size in fullRatioSize. They also post a main-thread task
 * that reads the laid-out width and height into viewSize. Touch events are copied and run on the
 * GL thread.
 */
package com.valdanor.pdd_av_foundation.androidcamera.preview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.callback.TouchListener;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;

public class PreviewSurfaceView extends GLSurfaceView {

    /**
     * Filled asynchronously from getWidth/getHeight, cleared on pause, and replaced with the
     * screen size by getViewSize when it is null or has a zero side.
     */
    private Resolution viewSize;
    /**
     * Treated as height divided by width (policy 0 sets height = aspectRatio * width); a value of
     * zero or less skips every adjustment.
     */
    protected float aspectRatio = 0.0F;
    protected Resolution preLimitRatio = null;
    /**
     * This holds the raw measured size of the previous pass, and fullRatioSize holds the size that
     * pass set. originViewSize is rewritten only when those two differ by equals. The starting
     * values (0,0) and (1,1) differ, so the first pass records it.
     */
    private Resolution lastMeasureSize = new Resolution(0, 0);
    private Resolution fullRatioSize = new Resolution(1, 1);
    private TouchListener eventListener;
    private SafeHandler config = HandlerBuilder.forMain(ThreadBiz.AVSDK).build();
    /**
     * Policy 0 derives the height from the width, 1 derives the width from the height, and 2
     * enlarges one side so the result covers the measured area. Any other value keeps the measured
     * size.
     */
    private int previewPolicy = 2;
    private Resolution originViewSize;

    public PreviewSurfaceView(Context context, TouchListener eventListener) {
        super(context);
        Logger2.info("SurfaceRenderView", "PddGLSurfaceView");
        this.eventListener = eventListener;
    }

    public void setGLRenderer(Renderer renderer) {
        Logger2.info("SurfaceRenderView", "setPreviewRenderer");
        // Requests OpenGL ES 2.0 with 8-bit RGBA, a 16-bit depth buffer and no stencil. A frame is
        // drawn only when requested, and the EGL context is asked to survive pause.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGB_888);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        setPreserveEGLContextOnPause(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // preLimitRatio wins only when it is non-null and both of its sides are positive.
        if (preLimitRatio == null || preLimitRatio.getHeight() <= 0 || preLimitRatio.getWidth() <= 0) {
            measureWithPolicy();
        } else {
            measureWithPreRatio();
        }
    }

    private void measureWithPolicy() {
        int fixedWidth = getMeasuredWidth();
        int fixedHeight = getMeasuredHeight();
        Logger2.debug("SurfaceRenderView", "OnMeasure before" + " w " + fixedWidth + " h " + fixedHeight);
        if (!this.fullRatioSize.equals(lastMeasureSize)) {
            if (originViewSize == null) {
                originViewSize = new Resolution(fixedWidth, fixedHeight);
            } else {
                originViewSize.setSize(fixedWidth, fixedHeight);
            }
        }
        lastMeasureSize.setSize(fixedWidth, fixedHeight);
        Logger2.debug("SurfaceRenderView", "OnMeasure origin " + originViewSize.toString());
        if (aspectRatio > 0) {
            switch (previewPolicy) {
                case 1:
                    // Example: a measured height of 1920 with aspectRatio 2.0 gives a width of
                    // 960.
                    fixedWidth = (int) (1.0F * fixedHeight / aspectRatio);
                    break;
                case 2:
                    //先校验宽
                    int cropWidth = (int) (fixedHeight * 1.0F / aspectRatio);
                    // Example with aspectRatio 2.0: for 1080x1920, cropWidth is 960, which is less
                    // than 1080, so the height becomes 2160. For 1080x2400, cropWidth is 1200, so
                    // the width becomes 1200.
                    if (cropWidth < fixedWidth) {
                        //如果宽不合适，就调整高
                        fixedHeight = (int) (fixedWidth * aspectRatio);
                    } else {
                        //宽合适，就更新宽
                        fixedWidth = cropWidth;
                    }
                    break;
                case 0:
                    // Example: a width of 1080 with aspectRatio 2.0 gives a height of 2160.
                    fixedHeight = (int) (aspectRatio * fixedWidth);
                    break;
                default:
                    break;
            }
        }
        // The posted task reads the view's laid-out size when it runs, not the values set below.
        initViewSize();
        fullRatioSize.setSize(fixedWidth, fixedHeight);
        setMeasuredDimension(fixedWidth, fixedHeight);
        Logger2.info("SurfaceRenderView", "onMeasureDefault width:" + fixedWidth + " height:" + fixedHeight);
    }

    private void measureWithPreRatio() {
        int fixedWidth = getMeasuredWidth();
        int fixedHeight = getMeasuredHeight();
        if (!this.fullRatioSize.equals(lastMeasureSize)) {
            if (originViewSize == null) {
                originViewSize = new Resolution(fixedWidth, fixedHeight);
            } else {
                originViewSize.setSize(fixedWidth, fixedHeight);
            }
        }
        lastMeasureSize.setSize(fixedWidth, fixedHeight);
        // Example: preLimitRatio 3x4 gives a ratio of 0.75. A portrait measure of 1080x1920
        // becomes 1080x1440, and a landscape measure of 1920x1080 becomes 810x1080.
        float ratio = (float) preLimitRatio.getWidth() / (float) preLimitRatio.getHeight();
        if (fixedWidth <= fixedHeight) {
            fixedHeight = (int) (fixedWidth / ratio);
        } else {
            fixedWidth = (int) (fixedHeight * ratio);
        }
        initViewSize();
        fullRatioSize.setSize(fixedWidth, fixedHeight);
        setMeasuredDimension(fixedWidth, fixedHeight);
        Logger2.info("SurfaceRenderView", "onMeasurePreRatio width:" + fixedWidth + " height:" + fixedHeight);
    }

    public void initViewSize() {
        config.postTask("SurfaceRenderViewinitViewSize", () -> updateViewSize());
    }

    private void updateViewSize() {
        viewSize = new Resolution(getWidth(), getHeight());
        Logger2.debug("SurfaceRenderView", "View size is " + viewSize);
    }

    /**
     * Falls back to the real screen size until the posted measure task stores a non-zero size.
     */
    private void ensureViewSize() {
        if (viewSize == null || viewSize.getWidth() == 0 || viewSize.getHeight() == 0) {
            viewSize = CameraUtils.getRealScreenSize(getContext());
            Logger2.info("SurfaceRenderView", "View size is null and set to ScreenSize");
        }
    }

    public void setPreviewPolicy(int previewPolicy) {
        Logger2.info("SurfaceRenderView", "setPreviewPolicy:" + previewPolicy);
        this.previewPolicy = previewPolicy;
    }

    public void setAspectRatio(float aspectRatio) {
        Logger2.info("SurfaceRenderView", "setAspectRatio:" + aspectRatio);
        this.aspectRatio = aspectRatio;
        // requestLayout triggers a new measure pass, so the ratio takes effect on the next layout.
        requestLayout();
    }

    public void setPreLimitRatio(Resolution resolution) {
        Logger2.info("SurfaceRenderView", "setPreLimitRatio:" + resolution);
        this.preLimitRatio = resolution;
        requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (eventListener != null) {
            eventListener.onReset();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The framework may reuse the original event after this method returns, so a copy is
        // queued instead. The copy is recycled on the GL thread once the listener has handled it.
        final MotionEvent copy = MotionEvent.obtain(event);
        queueEvent(() -> {
            handleTouch(copy);
            copy.recycle();
        });
        // Every touch is reported as consumed, including when no listener is set.
        return true;
    }

    private void handleTouch(MotionEvent event) {
        if (eventListener != null) {
            eventListener.onTouch(event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info("SurfaceRenderView", "onResume");
        if (eventListener != null) {
            eventListener.onFocusChange(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info("SurfaceRenderView", "onPause");
        // Clearing viewSize makes getViewSize fall back to the screen size until a later measure
        // repopulates it.
        viewSize = null;
        if (eventListener != null) {
            eventListener.onFocusChange(true);
        }
    }

    public Resolution getViewSize() {
        ensureViewSize();
        return this.viewSize;
    }

    public Resolution getOriginViewSize() {
        return originViewSize;
    }
}
