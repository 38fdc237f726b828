package com.melnodex.tuanzhang.web;

import static com.melnodex.tuanzhang.web.WebPageTest.answer;
import static com.melnodex.tuanzhang.web.WebPageTest.open;
import static com.melnodex.tuanzhang.web.WebPageTest.page;
import static com.melnodex.tuanzhang.web.WebPageTest.shadow;
import static com.melnodex.tuanzhang.web.WebPageTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melnodex.tuanzhang.PageActivity;
import com.melnodex.tuanzhang.base.UserAccountInfo;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.webview.PageWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** The page calls window.JSApiService.invoke(name, json); every registered name answers. */
@RunWith(RobolectricTestRunner.class)
public class JsApiBridgeTest {
    private PageWebView webView;
    private long identifier = 100;

    @Before
    public void openPage() {
        webView = webView(page(open(new RouteRequest2("web", null, WebPageTest.URL)).get()));
    }

    /** Invokes name with request and returns the answer the page gets, or null when none came. */
    private JSONObject call(String name, String request) throws Exception {
        long id = ++identifier;
        Object bridge = shadow(webView).getJavascriptInterface("JSApiService");
        Method invoke = bridge.getClass().getMethod("invoke", String.class, String.class);
        invoke.invoke(bridge, name, "{\"identifier\":" + id + ",\"request\":" + request + "}");
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadow(webView).getLastEvaluatedJavascript();
        if (script == null || !script.contains("onJsApiResponse")) return null;
        JSONObject reply = answer(script);
        if (reply.getLong("identifier") != id) return null;
        assertEquals(name, reply.getString("name"));
        return reply;
    }

    @Test
    public void legacyApisAnswer() throws Exception {
        String[][] calls = {
                {"log", "{\"level\":\"info\",\"log\":\"hello\"}"},
                {"cmt", "{}"},
                {"systemInfo", "{}"},
                {"cachedToken", "{}"},
                {"setNavigationBar", "{\"title\":\"New title\"}"},
                {"setStatusBar", "{}"},
                {"loadingIndicator", "{\"show\":false}"},
                {"isInstalled", "{\"packageName\":\"com.example.none\"}"},
                {"launchApplication", "{\"url\":\"pddopen://x\"}"},
                {"previewImage", "{\"urls\":[\"https://img.example/a.jpg\"]}"},
                {"setPullDownRefresh", "{\"enabled\":false}"},
                {"pddid", "{}"},
                {"removeSkeleton", "{}"},
                {"preloadAllTab", "{}"},
                {"syncServerTime", "{\"serverTime\":1700000000000}"},
                {"launchWXMiniProgram", "{\"userName\":\"gh_x\",\"path\":\"/p\"}"},
                {"getNavigationSearchBar", "{}"},
        };
        for (String[] c : calls) {
            assertNotNull(c[0] + " gave no answer", call(c[0], c[1]));
        }
    }

    @Test
    public void classBasedApisAnswerThroughTheCallback() throws Exception {
        UserAccountInfo account = new UserAccountInfo();
        account.uid = 7L;
        account.uin = "uin-7";
        account.acid = "acid-7";
        account.token = "token-7";
        UserAccountInfo.saveCache(account);
        JSONObject user = call("getUserInfo", "{}");
        assertEquals("token-7", user.getJSONObject("response").getString("accessToken"));
        assertNotNull(call("checkNewVersion", "{}").getJSONObject("response").opt("hasNewVersion"));
        // No launch parameters are stored yet, so the page is told it failed.
        assertEquals(false, call("getAppLaunchParameters", "{}").getBoolean("success"));
    }

    @Test
    public void storageSetThenGetReturnsTheValueForTheUser() throws Exception {
        UserAccountInfo account = new UserAccountInfo();
        account.uid = 8L;
        account.uin = "uin-8";
        account.acid = "acid-8";
        account.token = "token-8";
        UserAccountInfo.saveCache(account);
        assertTrue(call("storageSet", "{\"bucket\":\"cart\",\"data\":[{\"key0\":\"k\",\"value\":\"v1\"}]}").getBoolean("success"));
        call("storageSet", "{\"bucket\":\"cart\",\"data\":[{\"key0\":\"k\",\"value\":\"v2\"}]}");
        JSONObject got = call("storageGet", "{\"bucket\":\"cart\"}");
        assertEquals("v2", got.getJSONObject("response").getJSONObject("data").getString("k"));
    }

    @Test
    public void couponLinkThroughTheSecondBridgeOpensTheGoodsPage() throws Exception {
        Object bridge = shadow(webView).getJavascriptInterface("ddjbsdk_native_obj");
        bridge.getClass().getMethod("jumpUrl", String.class, String.class, String.class)
                .invoke(bridge, "5", "pinduoduo://com.valdanor.pinduoduo/duo_coupon_landing.html?goods_id=9", "");
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RouteRequest2 request = next.getParcelableExtra("RouterParams");
        assertTrue(request.getUrl(), request.getUrl().endsWith("/goods.html?goods_id=9"));
        assertTrue(shadow(webView).getLastEvaluatedJavascript().contains("ddjbsdk_external_jump_url_callback_5"));
        assertTrue(shadow(webView).getLastEvaluatedJavascript().contains("\"result\":true"));
    }

    @Test
    public void logWithAnUnknownLevelAnswersFailure() throws Exception {
        JSONObject reply = call("log", "{\"level\":\"loud\",\"log\":\"x\"}");
        assertEquals(false, reply.getBoolean("success"));
    }

    @Test
    public void unknownNameAndMalformedRequestGetNoAnswer() throws Exception {
        assertNull(call("noSuchApi", "{}"));
        String before = shadow(webView).getLastEvaluatedJavascript();
        Object bridge = shadow(webView).getJavascriptInterface("JSApiService");
        bridge.getClass().getMethod("invoke", String.class, String.class).invoke(bridge, "log", "not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shadow(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void navigateToOpensTheUrlInANewPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(call("navigateTo", "{\"url\":\"https://m.test-pages.example/next.html\",\"extra\":{\"title\":\"Next\"}}"));
        Intent next = shadowOf(app).getNextStartedActivity();
        RouteRequest2 request = next.getParcelableExtra("RouterParams");
        assertEquals("https://m.test-pages.example/next.html", request.getUrl());
    }
}
