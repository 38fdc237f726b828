package com.melnodex.tuanzhang.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnodex.tuanzhang.PageActivity;
import com.melnodex.tuanzhang.R;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.base.router.Router2;
import com.melnodex.tuanzhang.webframe.WebPageFragment;
import com.melnodex.tuanzhang.webframe.WebRouter;
import com.melnodex.tuanzhang.webview.PageWebView;

import com.valdanor.router.Router;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/** The web container: a page opened by the "web" route, its JS bridge, reload and back. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    static final String URL = "https://m.test-pages.example/index.html?a=1";

    /** Opens the route as the app does and starts the PageActivity it asks for. */
    static ActivityController<PageActivity> open(RouteRequest2 request) {
        Application app = RuntimeEnvironment.getApplication();
        Router2.startPage(app, request);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        ActivityController<PageActivity> controller = Robolectric.buildActivity(PageActivity.class, intent).setup();
        // the app comes to the foreground 50 ms after the start and tells the page; that goes first
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return controller;
    }

    static WebPageFragment page(PageActivity activity) {
        return (WebPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static PageWebView webView(WebPageFragment page) {
        ViewGroup refresh = page.getView().findViewById(com.melnodex.tuanzhang.webframe.R.id.refresh_layout);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof PageWebView) return (PageWebView) refresh.getChildAt(i);
        }
        throw new AssertionError("no PageWebView");
    }

    static ShadowWebView shadow(PageWebView webView) {
        return shadowOf((android.webkit.WebView) webView.getView());
    }

    /** Calls window.JSApiService.invoke(name, json) the way the page SDK does. */
    static String call(PageWebView webView, String name, String json) throws Exception {
        Object bridge = shadow(webView).getJavascriptInterface("JSApiService");
        Method invoke = bridge.getClass().getMethod("invoke", String.class, String.class);
        invoke.invoke(bridge, name, json);
        shadowOf(Looper.getMainLooper()).idle();
        return shadow(webView).getLastEvaluatedJavascript();
    }

    static JSONObject answer(String script) throws Exception {
        String prefix = "window.onJsApiResponse && window.onJsApiResponse(";
        int start = script.indexOf(prefix);
        assertTrue(script, start >= 0);
        String json = script.substring(start + prefix.length(), script.lastIndexOf(')'));
        return new JSONObject(json);
    }

    @Test
    public void openByUrlLoadsTheUrl() {
        // as callers open a url: WebRouter builds the "web" route's request
        PageActivity activity = open(WebRouter.createRequest(URL, "Page title", false, false, true, null)).get();
        WebPageFragment page = page(activity);
        assertTrue(shadow(webView(page)).getLastLoadedUrl().startsWith(URL));
        assertNotNull(shadow(webView(page)).getJavascriptInterface("ddjbsdk_native_obj"));
        // the page's own title bar, no action bar above it: back, the title after it, the buttons at the end
        assertNull(activity.getSupportActionBar());
        View bar = page.getView().findViewById(R.id.tool_bar);
        assertTrue(bar.findViewById(R.id.common_title_bar_title).getLeft() >= bar.findViewById(R.id.common_title_bar_back).getRight());
        assertEquals(bar.getWidth(), bar.findViewById(R.id.common_title_bar_right_btn_container).getRight());
    }

    @Test
    public void reloadAnswersAndLoadsThePageAgain() throws Exception {
        PageActivity activity = open(new RouteRequest2("web", null, URL)).get();
        PageWebView webView = webView(page(activity));
        JSONObject reply = answer(call(webView, "reload", "{\"identifier\":7,\"request\":{}}"));
        assertEquals("reload", reply.getString("name"));
        assertEquals(7, reply.getLong("identifier"));
        assertTrue(reply.getBoolean("success"));
        SwipeRefreshLayout refresh = page(activity).getView().findViewById(com.melnodex.tuanzhang.webframe.R.id.refresh_layout);
        assertTrue(refresh.isRefreshing());
        assertTrue(shadow(webView).getLastLoadedUrl().startsWith(URL));
    }

    @Test
    public void aFileInputForOtherFilesThanImagesIsAnsweredAtOnce() {
        PageWebView webView = webView(page(open(new RouteRequest2("web", null, URL)).get()));
        Object[] answer = {"none"};
        assertTrue(shadow(webView).getWebChromeClient().onShowFileChooser((android.webkit.WebView) webView.getView(),
                value -> answer[0] = value, new android.webkit.WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[]{"application/pdf"}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return null; }
                }));
        assertNull(answer[0]);
    }

    @Test
    public void backGoesThroughThePageHistoryThenLeavesThePage() {
        ActivityController<PageActivity> controller = open(new RouteRequest2("web", null, URL));
        PageWebView webView = webView(page(controller.get()));
        shadow(webView).pushEntryToHistory(URL);
        shadow(webView).pushEntryToHistory("https://m.test-pages.example/goods.html");
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        assertFalse(webView.canGoBack());
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }
}
