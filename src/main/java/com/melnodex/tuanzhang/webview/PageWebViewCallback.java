/*
 * Gives PageWebView a default, do-nothing handler for each of its events, so a subclass overrides
 * only the events it needs. By default, no URL is taken over from the view and no file chooser is
 * shown.
 */
package com.melnodex.tuanzhang.webview;

import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

public class PageWebViewCallback {
    public boolean shouldOverrideUrlLoading(String url) {
        return false;
    }

    public void onPageFinished(String url) {
    }

    public void onPageStarted(String url) {
    }

    public void onProgressChanged(int newProgress) {
    }

    public void onReceivedTitle(String title) {
    }

    public void openFileChooserLegacy(ValueCallback uploadMsg, String acceptType) {
    }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        }

    /**
     * Returning false tells the engine that no chooser will answer filePathCallback.
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        return false;
    }
}
