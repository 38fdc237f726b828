/*
 * Holds one process-wide Context in a static field; setContext replaces it, and getContext returns
 * null until it has been set.
 */
package com.valdanor.almighty;

import android.content.Context;

public class AlmightyAppHolder {

    private static Context context;

    public static void setContext(Context context) {
        AlmightyAppHolder.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
