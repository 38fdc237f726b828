package com.valdanor.merchant.image_editor.core.util;

import android.content.Context;

/**
 * Screen sizes for the picker's layouts.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
