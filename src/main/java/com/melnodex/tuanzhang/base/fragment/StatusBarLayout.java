/*
 * A vertical LinearLayout whose first child is a full-width strip as tall as the status bar, white
 * by default. Views added after it sit below the strip, and callers can change the strip's
 * background or hide it.
 */
package com.melnodex.tuanzhang.base.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;

import com.melnodex.tuanzhang.base.storage.ActivityUtils;

public class StatusBarLayout extends LinearLayout {

    private View statusBarView;

    public StatusBarLayout(Context context) {
        this(context, null);
    }

    public StatusBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatusBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The height is read once, when the view is built, and the strip is added before any content
     * view, so it always stays on top.
     */
    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        statusBarView = new View(getContext());
        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ActivityUtils.getStatusBarHeight(getContext())));
        statusBarView.setBackgroundColor(0xFFFFFFFF);
        addView(statusBarView);
    }

    /**
     * Changes the height in the strip's existing layout params rather than giving it new ones.
     */
    private void setBackgroundHeight(int mHeight) {
        statusBarView.getLayoutParams().height = mHeight;
        postInvalidate();
    }

    public void setStatusBackground(@ColorInt int color) {
        // Wraps the colour in a ColorDrawable so both overloads set the background the same way.
        setStatusBackground(new ColorDrawable(color));
    }

    public void setStatusBackground(Drawable drawable) {
        statusBarView.setBackground(drawable);
    }

    /**
     * GONE, unlike INVISIBLE, also removes the strip's space, so the content moves up to the top.
     */
    public void setStatusBarVisibility(boolean visible) {
        if(visible) {
            statusBarView.setVisibility(VISIBLE);
        } else {
            statusBarView.setVisibility(GONE);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
