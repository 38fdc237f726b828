/*
 * Describes the colour-flash step: a threshold, the list of colour strings and how many of those
 * colours to use.
 */
package com.valdanor.pinduoduo.faceantispoofing.config;

import java.util.Arrays;
import java.util.List;

public class FlashConfig {
    public static final List<String> DEFAULT_COLORS = Arrays.asList(
            "#E74880",
            "#11A03E",
            "#3527C6",
            "#F5C22D"
    );

    private final float threshold;
    private final List<String> colors;
    private final int count;

    public FlashConfig(float threshold, int count, List<String> colors) {

        this.threshold = threshold;

        // With no colours supplied, the count argument is ignored and the count is fixed at 3 over
        // the four default colours.
        if (colors == null || colors.isEmpty()) {
            this.colors = DEFAULT_COLORS;
            this.count = 3;
        } else {
            this.colors = colors;
            // Clamps count to the range 1 to colors.size(); for example, with two colours a count
            // of 0 gives 1 and a count of 5 gives 2.
            this.count = Math.min(count < 1 ? 1 : count, colors.size());
        }

    }

    public float getThreshold() {
        return threshold;
    }

    public List<String> getColors() {
        return colors == null ? DEFAULT_COLORS : colors;
    }

    public int getCount() {
        return count;
    }
}
