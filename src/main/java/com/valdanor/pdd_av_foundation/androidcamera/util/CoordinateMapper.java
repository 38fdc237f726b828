/*
 * Converts positions between image spaces. mapPoint fits the source resolution, centred, inside
 * the target and then turns the point for a 90 or 270 rotation. mapRect uses an Android Matrix to
 * map a rectangle from one frame rect to another and rounds the edges to integers.
 */
package com.valdanor.pdd_av_foundation.androidcamera.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;

public class CoordinateMapper {

    // Maps a point from src coordinates into target coordinates, accounting for centered scaling and rotation.
    public static int[] mapPoint(double x, double y, Resolution src, Resolution target, int rotation) {
        int[] point = new int[2];
        int tWidth = target.getWidth();
        int tHeight = target.getHeight();
        // For 90 or 270 the target's width and height are swapped, so the fit is computed in the
        // rotated frame.
        if (rotation == 90 || rotation == 270) {
            tWidth = target.getHeight();
            tHeight = target.getWidth();
        }
        double scale = 1.0;
        double translateX = 0;
        double translateY = 0;
        // Compares aspect ratios by cross-multiplying. For example, source 1000x500 into target
        // 500x500 at rotation 0 gives 500000 > 250000, so scale = 2 and translateY = (500 - 250) /
        // 2 = 125, and the point (200, 100) maps to (100, 175).
        if (src.getWidth() * tHeight > src.getHeight() * tWidth) {
            scale = src.getWidth() * 1.0 / tWidth;
            translateY = (tHeight - src.getHeight() / scale) / 2;
        } else {
            scale = src.getHeight() * 1.0 / tHeight;
            translateX = (tWidth - src.getWidth() / scale) / 2;
        }
        double pointX = x / scale + translateX;
        double pointY = y / scale + translateY;
        // At 90 the point (px, py) becomes (py, targetHeight - px). Any rotation other than 90 or
        // 270 leaves it unturned.
        if (rotation == 90) {
            double tmp = pointX;
            pointX = pointY;
            pointY = target.getHeight() - tmp;
        } else if (rotation == 270) {
            double tmp = pointY;
            pointY = pointX;
            pointX = target.getWidth() - tmp;
        }
        // The casts truncate toward zero rather than round.
        point[0] = (int) pointX;
        point[1] = (int) pointY;
        return point;
    }


    public static Rect mapRect(Rect rect, Rect src, Rect target, Matrix.ScaleToFit fit) {
        Matrix m = new Matrix();
        // The fit mode decides how the src rect is placed inside the target rect, for example
        // whether aspect ratio is kept.
        m.setRectToRect(toRectF(src), toRectF(target), fit);
        RectF rectF = new RectF();
        m.mapRect(rectF, toRectF(rect));
        return toRect(rectF);
    }

    private static RectF toRectF(Rect r) {
        return new RectF(r.left, r.top, r.right, r.bottom);
    }

    /**
     * Rounds each edge to the nearest integer.
     */
    private static Rect toRect(RectF r) {
        Rect tmp = new Rect();
        tmp.left = Math.round(r.left);
        tmp.top = Math.round(r.top);
        tmp.right = Math.round(r.right);
        tmp.bottom = Math.round(r.bottom);
        return tmp;
    }
}
