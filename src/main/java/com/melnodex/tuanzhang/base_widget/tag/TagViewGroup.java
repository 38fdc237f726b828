/*
 * Flow layout that places children left to right and wraps to a new row when the next child would
 * pass the content width. onMeasure sizes the group and also records each child's rectangle in
 * positions. onLayout only reads those rectangles by index, so it relies on a measure pass over
 * the same children.
 */
package com.melnodex.tuanzhang.base_widget.tag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TagViewGroup extends ViewGroup {

    public TagViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TagViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Holds one rectangle per child, in child order, and is rebuilt on every measure. Its
     * coordinates are relative to this view and already include padding and margins.
     */
    private List<ChildRect> positions = new ArrayList<>();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int childCount = getChildCount();

        int height = 0;
        int width = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        positions.clear();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            MarginLayoutParams lp =
                    (MarginLayoutParams) child.getLayoutParams();
            // Line widths and heights track these margin boxes, and the stored rectangles are then
            // inset by the margins.
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // Example: with widthSize 300, padding 10 on each side and children 100 wide, the
            // third child gives 300 > 280 and starts row two at left 10. A too-wide first child
            // also lands here, but height grows by a lineHeight of 0, so it stays on the top row.
            if (lineWidth + childWidth > widthSize - getPaddingLeft() - getPaddingRight()) {
                width = Math.max(width, lineWidth);
                lineWidth = childWidth;
                height += lineHeight;
                lineHeight = childHeight;
                positions.add(new ChildRect(getPaddingLeft() + lp.leftMargin,
                        getPaddingTop() + height + lp.topMargin,
                        getPaddingLeft() + childWidth - lp.rightMargin,
                        getPaddingTop() + height + childHeight - lp.bottomMargin));
            } else {
                positions.add(new ChildRect(getPaddingLeft() + lineWidth + lp.leftMargin,
                        getPaddingTop() + height + lp.topMargin,
                        getPaddingLeft() + lineWidth + childWidth - lp.rightMargin,
                        getPaddingTop() + height + childHeight - lp.bottomMargin));
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
            // The last row is never closed by a wrap, so it is added here. With no children, only
            // the padding is measured.
            if (i == childCount - 1) {
                width = Math.max(lineWidth, width);
                height += lineHeight;
            }
        }

        // Under AT_MOST, neither the width nor the height is limited to the given size.
        int resWidth = widthSize;
        if (widthMode != MeasureSpec.EXACTLY) {
            resWidth = width + getPaddingLeft() + getPaddingRight();
        }
        int resHeight = height + getPaddingTop() + getPaddingBottom();
        if (heightMode == MeasureSpec.EXACTLY) {
            resHeight = heightSize;
        }
        setMeasuredDimension(resWidth, resHeight);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Children inflated from XML get MarginLayoutParams, which lets onMeasure cast their
        // params.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ChildRect rect = positions.get(i);
            child.layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    private static class ChildRect {
        int left;
        int top;
        int right;
        int bottom;

        public ChildRect(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}
