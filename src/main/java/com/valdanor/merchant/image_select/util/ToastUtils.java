package com.valdanor.merchant.image_select.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts for the picker screens.
 */
public final class ToastUtils {
    private ToastUtils() {
    }

    public static void show(Context context, String message) {
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        show(context, message);
    }
}
