/*
 * Hosts web pages in a Tencent X5 WebView, forwarding every page, progress, title and file-chooser
 * event from its two client objects to the PageWebViewCallback given at construction. Each time a
 * page finishes at full progress, it builds one bootstrap script from asset files and evaluates
 * it, ending with ready hooks the page may define. Native code can hand scripts in through
 * onResult from any thread; they are always evaluated on the main thread. dispatchPageShow lets
 * the host tell page code it is visible again.
 */
package com.melnodex.tuanzhang.webview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.callback.StringCallback;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.valdanor.logger.Logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PageWebView extends WebView implements StringCallback {
    /**
     * Receives every forwarded event; the handlers call it without a null check, so it must be
     * non-null.
     */
    protected PageWebViewCallback callback;

    public PageWebView(Context context, PageWebViewCallback callback) {
        super(context, null, 0);
        this.callback = callback;
        configureSettings();
        setWebViewClient(webViewClient);
        setWebChromeClient(webChromeClient);
    }

    private void configureSettings() {
        getSettings().setDomStorageEnabled(true);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setTextZoom(100);
        // Remote debugging follows the app's debuggable manifest flag, so release builds keep it
        // off.
        setWebContentsDebuggingEnabled(
                (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting only exists from API 21, hence the version guard.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        String ua = getSettings().getUserAgentString();
        // Pages see the app's version string appended, after a space, to the engine's own user
        // agent.
        ua += " " + PddApp.get().getAppInfo().getVersionString();
        getSettings().setUserAgentString(ua);

        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        // The extension-specific scroll-bar setting is only applied when an extension object is
        // returned; the log records which case was taken.
        if (getX5WebViewExtension() != null) {
            getX5WebViewExtension().setScrollBarFadingEnabled(false);

            Logger2.info("PageWebView", "x5 %s",
                    ua);
        } else Logger2.info("PageWebView", "not x5");
    }

    @Override
    public void onResult(String script) {
        // WebView calls must run on the main thread, so a script from another thread is queued
        // through post instead of being run directly.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            evaluateScript(script);
        } else {
            post(() -> runScript(script));
        }
    }

    private void runScript(String script) {
        evaluateScript(script);
    }

    public void evaluateScript(String script) {
        // Null or empty scripts are logged and dropped rather than sent to the engine.
        if (TextUtils.isEmpty(script)) {
            Logger2.error("PageWebView", "Empty script");
            return;
        }

        // The evaluation result is discarded because no value callback is passed.
        super.evaluateJavascript(script, null);
    }

    private void injectBootstrapScripts() {
        // The order matters: both definition tables and the SDK are set up before the ready hooks
        // fire, and each hook is guarded so a page that lacks it is skipped silently.
        String script = "";
        script += "window.JSAPIDefine = " + readAssetFile("JSAPIDefine.json") + ";\n";
        script += readAssetFile("embed_jssdk.js") + ";\n";
        script += "window.JSEventDefine = " + readAssetFile("JSEventDefine.json") + ";\n";
        script +=
                "window.onNativeEvent && window.onNativeEvent({name: 'onReady', data: {}});\n" +
                        "window.onJSAPIReady && window.onJSAPIReady();\n";
        evaluateJavascript(script, null);
    }

    public void dispatchPageShow() {
        String script = "";
        // Every step is guarded, so this does nothing on a page without JSAPIRuntime or its
        // page.onShow handler.
        script += "window.JSAPIRuntime && window.JSAPIRuntime.page && window.JSAPIRuntime.page.onShow && window.JSAPIRuntime.page.onShow();\n";
        script += "console.log(\"onShow()\")\n";
        evaluateJavascript(script, null);
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Every certificate error cancels the load; the handler never proceeds past one.
            sslErrorHandler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            callback.onPageStarted(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Finish events below 100 percent progress are only logged: no script is injected and
            // the callback is not told.
            if (view.getProgress() != 100) {
                Logger2.warn("PageWebView", "onPageFinished url %s called with progress %d", url, view.getProgress());
                return;
            }
            try {
                Logger2.info("PageWebView", "onPageFinished url: %s", url);
                // A failed injection is logged but does not stop the callback below from hearing
                // that the page finished.
                injectBootstrapScripts();
            } catch (Exception e) {
                Logger2.warn("PageWebView", "Inject bootstrap.js failed: %s", e);
            }
            callback.onPageFinished(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger2.info("PageWebView", "shouldOverrideUrlLoading %s", url);
            // Returning true means the callback took the URL and the view will not load it; the
            // base callback returns false.
            return callback.shouldOverrideUrlLoading(url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            Logger2.info("PageWebView", "onLoadResource %s", url);
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Logger2.info("PageWebView", "shouldInterceptRequest %s", url);
            // Only logs; the base implementation's response is passed through.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Logger2.info("PageWebView", "onReceivedHttpError.request url = " + request.getUrl() + ", response status code = " + errorResponse.getStatusCode());
            super.onReceivedHttpError(view, request, errorResponse);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            callback.onProgressChanged(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            callback.onReceivedTitle(title);
        }

        // The legacy two-argument chooser hook has no override annotation and goes to its own
        // callback method, openFileChooserLegacy.
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            callback.openFileChooserLegacy(uploadMsg, acceptType);
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            callback.openFileChooser(valueCallback, acceptType, capture);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            // The callback's return value tells the engine whether it will answer
            // filePathCallback; the base callback declines with false.
            return callback.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
    };

    public String readAssetFile(String name) {
        AssetManager assetManager = getContext().getAssets();
        BufferedReader bf;
        StringBuilder builder = new StringBuilder();
        try {
            bf = new BufferedReader(new InputStreamReader(assetManager.open(name)));
            String line;
            // readLine strips line endings and none are appended, so the whole asset comes back as
            // a single line.
            while ((line = bf.readLine()) != null) {
                builder.append(line);
            }
            bf.close();
        } catch (IOException e) {
            // On an IOException, whatever was read so far is returned, which is an empty string if
            // the asset could not be opened.
            Logger2.error("PageWebView", "getJson :%s", Log.getStackTraceString(e));
        }
        return builder.toString();
    }
}
