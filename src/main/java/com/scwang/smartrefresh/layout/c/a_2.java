/*
 * A ViewGroup implementing f that hosts one child of type c.a.a_2, sizes itself from that child
 * and centres it. Most f callbacks are empty; one calls the child's b() and another its a().
 * Colors reach the child through c, b and a or through setPrimaryColors. Colors set through c and
 * b are kept in fields d and c, so setPrimaryColors does not override them. The spinner style
 * comes from a styled attribute and defaults to Translate.
 */
package com.scwang.smartrefresh.layout.c;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.a.f;
import com.scwang.smartrefresh.layout.a.i;
import com.scwang.smartrefresh.layout.a.j;
import com.scwang.smartrefresh.layout.b.b_2;
import com.scwang.smartrefresh.layout.b.c_2;

public class a_2 extends ViewGroup implements f {
    /**
     * Animating color set through c(int); while null, setPrimaryColors may supply one.
     */
    private Integer d;
    private com.scwang.smartrefresh.layout.c.a.a_2 a;
    /**
     * Normal color set through b(int); once non-null, setPrimaryColors leaves the normal color
     * alone.
     */
    private Integer c;
    private c_2 b = c_2.Translate;

    /**
     * Empty, like the other offset and state callbacks in this class.
     */
    @Override
    public void a(float percent, int offset, int extendHeight) {
    }

    @Override
    public void a(float percent, int offset, int extendHeight, int footerExtendHeight) {
    }

    @Override
    public void a(i layout, int headerHeight, int extendHeight) {
    }

    @Override
    public int a(j refreshLayout, boolean success) {
        // Calls the child's b() and always returns 0.
        this.a.b();
        return 0;
    }

    @Override
    public void a(j refreshLayout, int refreshHeight, int extendHeight) {
    }

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public boolean a(boolean lastPadding) {
        return false;
    }

    @Override
    public void a(j refreshLayout, b_2 oldState, b_2 newState) {
    }

    @Override
    public View getView() {
        // Returns this group itself, which already contains the child.
        return this;
    }

    public a_2(Context context) {
        super(context);
        a(context, null, 0);
    }

    private void a(Context context, AttributeSet attrs, int defStyle) {
        this.a = new com.scwang.smartrefresh.layout.c.a.a_2(context);
        // Both -2 values are WRAP_CONTENT.
        addView(this.a, -2, -2);
        setMinimumHeight(com.scwang.smartrefresh.layout.g.c_2.a(60.0f));
        TypedArray ta = context.obtainStyledAttributes(attrs, com.scwang.smartrefresh.layout.a_2.b_2.a);
        if (ta.hasValue(com.scwang.smartrefresh.layout.a_2.b_2.b)) {
            c(ta.getColor(com.scwang.smartrefresh.layout.a_2.b_2.b, 0));
        }
        if (ta.hasValue(com.scwang.smartrefresh.layout.a_2.b_2.e)) {
            b(ta.getColor(com.scwang.smartrefresh.layout.a_2.b_2.e, 0));
        }
        if (ta.hasValue(com.scwang.smartrefresh.layout.a_2.b_2.d)) {
            a(ta.getColor(com.scwang.smartrefresh.layout.a_2.b_2.d, 0));
        }
        // The stored ordinal picks a c_2 constant; when the attribute is absent, the current
        // Translate ordinal is used and the default stays.
        this.b = c_2.values()[ta.getInt(com.scwang.smartrefresh.layout.a_2.b_2.c, this.b.ordinal())];
        // The TypedArray must not be read after recycling.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MIN_VALUE equals MeasureSpec.AT_MOST, so the child may take up to the full size
        // offered to this group.
        int minWidth = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), Integer.MIN_VALUE);
        int minHeight = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), Integer.MIN_VALUE);
        this.a.measure(minWidth, minHeight);
        // resolveSize fits the child's measured size to this group's own specs.
        setMeasuredDimension(resolveSize(this.a.getMeasuredWidth(), widthMeasureSpec), resolveSize(this.a.getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int indicatorWidth = this.a.getMeasuredWidth();
        int indicatorHeight = this.a.getMeasuredHeight();
        // Centres the child: a 300 px group with a 40 px child puts its left edge at 130.
        int indicatorLeft = (width / 2) - (indicatorWidth / 2);
        int indicatorTop = (height / 2) - (indicatorHeight / 2);
        this.a.layout(indicatorLeft, indicatorTop, indicatorLeft + indicatorWidth, indicatorTop + indicatorHeight);
    }

    @Override
    public void b(j refreshLayout, int height, int extendHeight) {
        // Calls the child's a().
        this.a.a();
    }

    @Override
    public void b(float percent, int offset, int height, int maxDragHeight) {
    }

    @Override
    @Deprecated
    public void setPrimaryColors(int... colors) {
        // With two or more colors and no explicit animating color, the first becomes the animating
        // color.
        if (this.d == null && colors.length > 1) {
            this.a.setAnimatingColor(colors[0]);
        }
        // An explicit normal color stops here.
        if (this.c != null) {
            return;
        }
        // Otherwise the second color becomes the normal color; a single color is combined with a
        // fixed constant through androidx.core.graphics.a_2.a; an empty array changes nothing.
        if (colors.length > 1) {
            this.a.setNormalColor(colors[1]);
        } else if (colors.length > 0) {
            this.a.setNormalColor(androidx.core.graphics.a_2.a(-1711276033, colors[0]));
        }
    }

    @Override
    public c_2 getSpinnerStyle() {
        return this.b;
    }

    /**
     * Sets the indicator color without recording it, and returns this for chaining.
     */
    public a_2 a(int color) {
        this.a.setIndicatorColor(color);
        return this;
    }

    /**
     * Recording the color keeps later setPrimaryColors calls from replacing it.
     */
    public a_2 b(int color) {
        this.c = Integer.valueOf(color);
        this.a.setNormalColor(color);
        return this;
    }

    public a_2 c(int color) {
        this.d = Integer.valueOf(color);
        this.a.setAnimatingColor(color);
        return this;
    }
}
