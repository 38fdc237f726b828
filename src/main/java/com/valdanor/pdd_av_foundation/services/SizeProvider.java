/*
 * Contract giving a width, a height and an int level computed from three ints.
 */
package com.valdanor.pdd_av_foundation.services;

public interface SizeProvider {
    int getWidth();

    int computeLevel(int first, int second, int third);

    int getHeight();
}
