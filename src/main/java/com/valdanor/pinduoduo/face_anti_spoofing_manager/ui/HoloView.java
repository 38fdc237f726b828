/*
 * Full-size overlay that paints a background colour, punches a transparent circle centred in the
 * view with a diameter equal to its width, and strokes a progress arc along the circle's edge. An
 * animator drives the arc from 0 to 360 degrees, and each update triggers a redraw. The arc
 * rectangle is cached and rebuilt after a size change.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class HoloView extends View {
    private final float strokeWidth = ScreenUtil.dpToPx(4.0F);
    private final Paint clearPaint;
    private final Paint backgroundPaint;
    private final Paint arcPaint;
    private final ValueAnimator animator;
    private RectF arcBounds;
    private int viewWidth;
    private int viewHeight;
    private int sweepAngle;
    private boolean boundsDirty;

    public HoloView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HoloView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        clearPaint.setAntiAlias(true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);

        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.BUTT);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setColor(Color.WHITE);
        arcPaint.setAntiAlias(true);

        // A software layer gives the view its own bitmap, so DST_OUT clears pixels to transparent
        // there instead of leaving a black hole in the window.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        animator = ValueAnimator.ofInt(0, 360);
    }

    /**
     * Set the color drawn around the circular cut-out.
     *
     * @param color the color to set
     */
    public void setHoloBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (boundsDirty) {
            arcBounds = null;
            boundsDirty = false;
        }

        canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundPaint);
        // The radius is half the width, so the cut-out fits vertically only when the height is at
        // least the width.
        canvas.drawCircle(viewWidth / 2f, viewHeight / 2f, viewWidth / 2f, clearPaint);
        if (arcBounds == null) {
            float padding = strokeWidth / 2;
            // Inset by half the stroke so the stroke's outer edge lies on the circle; for example,
            // a 400x600 view with a 12px stroke gives (6, 106, 394, 494).
            arcBounds = new RectF(padding, viewHeight / 2f - viewWidth / 2f + padding, viewWidth - padding, viewHeight / 2f + viewWidth / 2f - padding);
        }
        // 270 degrees is the top of the circle, so the arc grows clockwise from 12 o'clock.
        canvas.drawArc(arcBounds, 270, sweepAngle, false, arcPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a change from a non-zero size marks the bounds dirty; the first layout needs no
        // flag because arcBounds starts null.
        boundsDirty = oldw != 0 && oldh != 0 && (oldw != w || oldh != h);
    }

    /**
     * Start the circular arc animation.
     *
     * @param duration Animation duration.
     */
    public void startAnimation(int duration) {
        // Calls made while the animator is running are ignored, so the listener and duration are
        // set once per run.
        if (!animator.isStarted()) {
            animator.addUpdateListener(this::onAnimationUpdate);
            animator.setDuration(duration);
            animator.start();
        }
    }

    private void onAnimationUpdate(ValueAnimator animation) {
        sweepAngle = (int) animation.getAnimatedValue();
        postInvalidate();
    }

    /**
     * Stop the arc animation.
     */
    public void stopAnimation() {
        animator.removeAllUpdateListeners();
        animator.cancel();
        // The arc keeps its last drawn sweep until the view next redraws.
        sweepAngle = 0;
    }
}
