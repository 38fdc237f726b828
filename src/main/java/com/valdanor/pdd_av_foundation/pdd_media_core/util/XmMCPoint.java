/*
 * A mutable 2D point of floats with vector arithmetic. Static add, subtract, multiply and divide
 * return a new point and leave their inputs alone, while the instance versions change this point
 * and return it for chaining. Multiply and divide work per component. Divisions reject any divisor
 * component whose magnitude is below precision, log an error, and leave the result equal to the
 * dividend.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import com.valdanor.logger.Logger2;

public class XmMCPoint implements Cloneable {
    public float x;
    public float y;
    /**
     * Package-visible and not final, so code in this package can change the zero threshold used by
     * every division.
     */
    static float precision = 0.00001f;

    public XmMCPoint() {
        x = 0.0f;
        y = 0.0f;
    }

    public XmMCPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Copies the coordinates, so later changes to either point do not affect the other.
     */
    public XmMCPoint(final XmMCPoint point) {
        this(point.x, point.y);
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Both fields are primitives, so the field copy from Object.clone is complete; null is
     * returned only if super.clone throws.
     */
    @Override
    public Object clone()
    {
        XmMCPoint o = null;
        try
        {
            o = (XmMCPoint)super.clone();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return o;
    }


    public static XmMCPoint add(XmMCPoint ptA, XmMCPoint ptB) {
        return new XmMCPoint(ptA.x + ptB.x, ptA.y + ptB.y);
    }

    public XmMCPoint add(XmMCPoint point)
    {
        this.x = this.x + point.x;
        this.y = this.y + point.y;
        return this;
    }

    public XmMCPoint add(float scalar)
    {
        this.x = this.x + scalar;
        this.y = this.y + scalar;
        return this;
    }

    public static XmMCPoint subtract(XmMCPoint ptA, XmMCPoint ptB) {
        return new XmMCPoint(ptA.x - ptB.x, ptA.y - ptB.y);
    }

    public XmMCPoint subtract(XmMCPoint point)
    {
        this.x = this.x - point.x;
        this.y = this.y - point.y;
        return this;
    }

    public XmMCPoint subtract(float scalar)
    {
        this.x = this.x - scalar;
        this.y = this.y - scalar;
        return this;
    }

    public static XmMCPoint multiply(XmMCPoint ptA, XmMCPoint ptB) {
        return new XmMCPoint(ptA.x * ptB.x, ptA.y * ptB.y);
    }

    public XmMCPoint multiply(XmMCPoint point)
    {
        this.x = this.x * point.x;
        this.y = this.y * point.y;
        return this;
    }

    public XmMCPoint multiply(float scalar)
    {
        this.x = this.x * scalar;
        this.y = this.y * scalar;
        return this;
    }

    public static XmMCPoint divide(XmMCPoint ptA, XmMCPoint ptB) {
        // One near-zero component blocks both: dividing (6, 4) by (2, 0) returns a new (6, 4).
        if(Math.abs(ptB.x) < precision || Math.abs(ptB.y) < precision){
            Logger2.error(LOG_TAG, "Divisor cannot be zero \uff01\uff01\uff01");
            return new XmMCPoint(ptA);
        }

        return new XmMCPoint(ptA.x / ptB.x, ptA.y / ptB.y);
    }

    public XmMCPoint divide(XmMCPoint point)
    {
        if(Math.abs(point.x) < precision || Math.abs(point.y) < precision){
            Logger2.error(LOG_TAG, "Divisor cannot be zero \uff01\uff01\uff01");
            return this;
        }

        this.x = this.x / point.x;
        this.y = this.y / point.y;
        return this;
    }

    /**
     * A scalar such as 0.000005 counts as zero and leaves the point unchanged.
     */
    public XmMCPoint divide(float scalar)
    {
        if(Math.abs(scalar) < precision){
            Logger2.error(LOG_TAG, "Divisor cannot be zero \uff01\uff01\uff01");
            return this;
        }
        this.x = this.x / scalar;
        this.y = this.y / scalar;
        return this;
    }

    /**
     * Euclidean length; distance applies it to the difference, so (0, 0) to (3, 4) gives 5.
     */
    public final static float length(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    public final float length() {
        return length(x, y);
    }

    public final static float distance(XmMCPoint a, XmMCPoint b) {
        return length(a.x - b.x, a.y - b.y);
    }

    public final float distance(XmMCPoint target) {
        return distance(this, target);
    }

    /**
     * Linear interpolation toward to: ratio 0 keeps this point, 1 copies to, and values outside
     * 0..1 extrapolate; (0, 0) mixed with (10, 20) at 0.25 becomes (2.5, 5).
     */
    public XmMCPoint mix(XmMCPoint to, float ratio) {
        this.x = x * (1.0f - ratio) + to.x * ratio;
        this.y = y * (1.0f - ratio) + to.y * ratio;
        return this;
    }

    private static final String LOG_TAG = "PDDMCPoint";
}
