/*
 * Width and height pair whose natural order puts larger sizes first.
 */
package com.valdanor.pdd_av_foundation.androidcamera.image;

public class Size implements Comparable {
    private int height;
    private int width;

    @Override
    public int compareTo(Object obj) {
        // Casts without a check, so comparing with anything other than a Size throws
        // ClassCastException.
        return compareBySize((Size) obj);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return String.format("[%s, %s]", Integer.valueOf(this.width), Integer.valueOf(this.height));
    }

    public int compareBySize(Size size2) {
        // Heights are compared first, then widths, subtracting this from the other: [1920, 1080]
        // against [1280, 720] gives 720 - 1080 = -360, so the bigger size sorts first.
        int height = size2.getHeight() - getHeight();
        return height == 0 ? size2.getWidth() - getWidth() : height;
    }
}
