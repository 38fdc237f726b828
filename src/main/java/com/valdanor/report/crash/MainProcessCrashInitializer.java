package com.valdanor.report.crash;

import android.content.Context;

/**
 * Crash follow-ups that run once the main process has started: a WebView GPU crash recorded by a
 * previous run (WebViewCrashHelper.handleCrash) is repaired now.
 */
public class MainProcessCrashInitializer {

    public static void init(Context context) {
        WebViewCrashHelper.fixWebView64Crash(context);
    }
}
