/*
 * Loads a device's supported preview frame-rate ranges from either a Camera1 parameter set or
 * Camera2 characteristics into one sorted list, then answers lookups from that list. Every load
 * clears the list first, so only the most recent source counts. Until a load finds ranges,
 * findRangeForFps returns null and getMaxFps returns -1.
 */
package com.valdanor.pdd_av_foundation.androidcamera.util;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.image.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds a device's supported preview fps ranges as Size(lower, upper), both in thousandths of a
 * frame per second. Each load call replaces the previous list.
 */
public class FpsCalculator {
    private List<Size> fpsRanges = new ArrayList<>();

    /**
     * Camera1 ranges are stored unchanged, already scaled by 1000 as Android reports them. Arrays
     * with fewer than two elements are skipped, and null parameters simply leave the list empty.
     */
    public void loadCamera1Ranges(Camera.Parameters parameters) {
        fpsRanges.clear();
        if (parameters != null) {
            List<int []> supportedFpsRanges = parameters.getSupportedPreviewFpsRange();
            if (supportedFpsRanges != null && !supportedFpsRanges.isEmpty()) {
                for (int[] range : supportedFpsRanges) {
                    if (range.length >= 2) {
                        Size size = new Size(range[0], range[1]);
                        Logger2.info("CameraFpsCalculator", "camera 1 supported range " + size);
                        fpsRanges.add(size);
                    }
                }

                Collections.sort(fpsRanges);
            }
        }
    }

    /**
     * Camera2 reports whole frames per second, so both ends are multiplied by 1000 to match the
     * Camera1 scale: a 15–30 range becomes 15000–30000.
     */
    public void loadCamera2Ranges(CameraCharacteristics characteristics) {
        fpsRanges.clear();
        if (characteristics != null) {
            Range<Integer> []supportedFpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (supportedFpsRanges != null) {
                for (Range<Integer> range : supportedFpsRanges) {
                    Size size = new Size(range.getLower() * 1000, range.getUpper() * 1000);
                    Logger2.info("CameraFpsCalculator", "camera 2 supported range " + size);
                    fpsRanges.add(size);
                }
            }

            Collections.sort(fpsRanges);
        }
    }

    /**
     * Searches in three tiers: first a fixed range whose two ends both equal fps*1000, then any
     * range whose upper end equals it, then the first range in sorted order. For fps 30 with
     * ranges [15000,30000] and [30000,30000], the fixed range wins even if it is listed later.
     */
    public Size findRangeForFps(int fps){
        for(Size range : fpsRanges){
            if (range.getHeight() == fps * 1000 && range.getHeight() == range.getWidth()) {
                Logger2.info("CameraFpsCalculator", "getMatchestFpsRange find matchest fps: " + range.getHeight());
                return range;
            }
        }

        for(Size range : fpsRanges){
            if (range.getHeight() == fps * 1000) {
                Logger2.info("CameraFpsCalculator", "getMatchestFpsRange find fps: " + range.getHeight());
                return range;
            }
        }

        if (!fpsRanges.isEmpty()) {
            return fpsRanges.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the upper end of the first range in the sorted list, so its meaning depends on how
     * Size orders itself; returns -1 when nothing is loaded.
     */
    public int getMaxFps() {
        if (!fpsRanges.isEmpty()) {
            Size size = fpsRanges.get(0);
            if (size != null) {
                return size.getHeight();
            }
        }

        return -1;
    }
}
