/*
 * Wraps a page in pull-to-refresh but keeps gestures that belong to the page from starting a
 * refresh. It tracks one pointer from touch-down, records where the drag began, and vetoes the
 * parent's decision to intercept until the pull is long enough and stays close to vertical.
 */
package com.melnodex.tuanzhang.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class PageWebViewPullRefreshWrapper extends SwipeRefreshLayout {
    /**
     * Pointer and start coordinates are reset on down, up and cancel; -1 marks a coordinate that
     * has not been recorded yet.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float initialX = -1, initialY = -1;
    private int touchSlop;

    public PageWebViewPullRefreshWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A fixed 16 dp slop in pixels, used both as the minimum pull and as the maximum sideways
        // drift.
        touchSlop = ScreenUtil.dpToPx(16);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = super.onInterceptTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                initialX = initialY = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
                    break;
                }
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    // If the tracked pointer is missing from this event, the touch is never taken
                    // from the child.
                    return false;
                }

                float x = event.getX(index);
                float y = event.getY(index);

                if (initialX == -1) {
                    initialX = x;
                }
                if (intercept) {
                    // The vertical start is taken only once the parent first wants to intercept,
                    // so the first such move measures 0 and is always refused.
                    if (initialY == -1) {
                        initialY = y;
                    }
                }

                // Short vertical pulls and horizontal drags stay with the child view
                if (intercept && y - initialY < touchSlop) {
                    intercept = false;
                }

                // Example with a 32 px slop: a pull that has gone 80 px down but drifted 40 px
                // sideways stays with the child, since 40 is greater than 32.
                if (Math.abs(x - initialX) > touchSlop) {
                    intercept = false;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                initialX = initialY = -1;
                break;
        }
        return intercept;
    }
}
