package com.melnodex.tuanzhang.web;

import static com.melnodex.tuanzhang.web.WebPageTest.answer;
import static com.melnodex.tuanzhang.web.WebPageTest.open;
import static com.melnodex.tuanzhang.web.WebPageTest.page;
import static com.melnodex.tuanzhang.web.WebPageTest.shadow;
import static com.melnodex.tuanzhang.web.WebPageTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.melnodex.api.UserProtocolHelper;
import com.melnodex.tuanzhang.MainActivity;
import com.melnodex.tuanzhang.PageActivity;
import com.melnodex.tuanzhang.base.UserAccountInfo;
import com.melnodex.tuanzhang.base_widget.AppResources;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClient;
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClientEntryActivity;
import com.melnodex.tuanzhang.login.LoginServiceHelper;
import com.melnodex.tuanzhang.shell.WeChatOpenApiClientTest;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.melnodex.tuanzhang.network.AppVersion;
import com.melnodex.tuanzhang.response.JSApiSaveImagesToAlbumResponse;
import com.melnodex.tuanzhang.share.R2;
import com.melnodex.tuanzhang.share.dispatch.LoadingHelper;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.webframe.WebPageFragment;
import com.melnodex.tuanzhang.webview.PageWebView;
import com.valdanor.melnodex.upload2.UploadConfig;
import com.valdanor.pinduoduo.baseui.ui.FaceActivity;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The page calls window.JSApiService.invoke(name, json); every registered name answers. */
@RunWith(RobolectricTestRunner.class)
public class JsApiBridgeTest {
    private ActivityController<PageActivity> controller;
    private WebPageFragment page;
    private PageWebView webView;
    private long identifier = 100;

    @Before
    public void openPage() {
        controller = open(new RouteRequest2("web", null, WebPageTest.URL));
        page = page(controller.get());
        webView = webView(page);
    }

    @After
    public void loggedOut() {
        // The sign-ins (saveCache) do not leak into later tests in the same sandbox (the personal tab expects a visitor).
        LoginServiceHelper.logout();
    }

    /** Invokes name with request and returns the answer the page gets, or null when none came. */
    private JSONObject call(String name, String request) throws Exception {
        return call(name, request, 0);
    }

    /** As call, waiting up to waitMs for an answer that comes from another thread. */
    private JSONObject call(String name, String request, long waitMs) throws Exception {
        long id = ++identifier;
        Object bridge = shadow(webView).getJavascriptInterface("JSApiService");
        Method invoke = bridge.getClass().getMethod("invoke", String.class, String.class);
        invoke.invoke(bridge, name, "{\"identifier\":" + id + ",\"request\":" + request + "}");
        return answerTo(name, id, waitMs);
    }

    private JSONObject answerTo(String name, long id, long waitMs) throws Exception {
        long until = System.currentTimeMillis() + waitMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadow(webView).getLastEvaluatedJavascript();
            JSONObject reply = script != null && script.contains("onJsApiResponse") ? answer(script) : null;
            if (reply != null && reply.getLong("identifier") == id) {
                assertEquals(name, reply.getString("name"));
                return reply;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < until);
        return null;
    }

    @Test
    public void registeredApisAnswer() throws Exception {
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
                {"saveVideosToAlbum", "{\"videoUrls\":[]}"},
                {"chooseFile", "{}"},
                {"setTabBar", "{\"hidden\":true}"},
                {"setTabBadge", "{}"},
                {"saveImageList", "{\"urls\":[]}"},
                {"previewImageVideoBrowser", "{}"},
                {"getPushNotification", "{}"},
                {"setPushNotification", "{}"},
                {"launchHighlayerPage", "{}"},
                {"generateRiskToken", "{}"},
                {"navigateToRoot", "{}"},
                {"logout", "{}"},
                {"navigateBack", "{}"},
        };
        for (String[] c : calls) {
            assertNotNull(c[0] + " gave no answer", call(c[0], c[1], 2000));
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
        // The launch parameters are the cps sign, once the app has fetched one; before, the page is told it failed.
        assertEquals(com.melnodex.tuanzhang.base.cpssign.CpsSignManager.INSTANCE.getCpsSign() != null,
                call("getAppLaunchParameters", "{}").getBoolean("success"));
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
        assertTrue(request.getUrl(), request.getUrl().contains("/goods.html?goods_id=9"));
        assertTrue(shadow(webView).getLastEvaluatedJavascript().contains("ddjbsdk_external_jump_url_callback_5"));
        assertTrue(shadow(webView).getLastEvaluatedJavascript().contains("\"result\":true"));
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void answersThatWaitForTheUserComeWhenTheUserActs() throws Exception {
        // observeClipboardText reports the clipboard's text once, until it changes (the user has
        // agreed to the privacy terms, without which the clipboard is not read)
        UserProtocolHelper.userAgree();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "code 42"));
        assertEquals("code 42", call("observeClipboardText", "{}").getJSONObject("response").getString("text"));
        assertNull(call("observeClipboardText", "{}"));

        // setNaviRightButtons answers the button's callbackId when it is tapped
        assertNull(call("setNaviRightButtons", "{\"buttons\":[{\"type\":0,\"text\":\"Help\",\"textColor\":\"#FF0000\",\"callbackId\":\"cb7\"}]}"));
        long id = identifier;
        shadowOf(Looper.getMainLooper()).idle();
        // a tap within 500 ms of the last one, in this test or an earlier one, is dropped
        Thread.sleep(510);
        findText(page.getView(), "Help").performClick();
        assertEquals("cb7", answerTo("setNaviRightButtons", id, 0).getJSONObject("response").getString("callbackId"));

        // showPraiseDialog answers from the rate button (taps less than 500 ms apart are dropped)
        assertNull(call("showPraiseDialog", "{}"));
        id = identifier;
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(600);
        ShadowDialog.getLatestDialog().findViewById(AppResources.IdRes.rateButton).performClick();
        assertTrue(answerTo("showPraiseDialog", id, 0).getJSONObject("response").getBoolean("praise"));

        // notifyOnPageShow answers when the page is shown again
        assertNull(call("notifyOnPageShow", "{}"));
        id = identifier;
        controller.pause().resume();
        assertNotNull(answerTo("notifyOnPageShow", id, 0));
    }

    @Test
    public void aTextButtonWithoutAColourStillShows() throws Exception {
        assertNull(call("setNaviRightButtons", "{\"buttons\":[{\"type\":0,\"text\":\"Rules\",\"callbackId\":\"cb8\"}]}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(page.getView(), "Rules"));
    }

    @Test
    public void setNaviOrToPageRbtnOpensAPageWhoseRightButtonAnswersTheOpener() throws Exception {
        String button = "{\"title\":\"Rule list\",\"businessScenario\":\"1\",\"scenarioParams\":{\"callbackId\":\"rules-1\"}}";
        assertNull(call("setNaviOrToPageRbtn", "{\"isToPage\":true,\"pageTitle\":\"Rules\","
                + "\"toPage\":{\"url\":\"https://m.test-pages.example/rules.html\"},\"rightBtnInfo\":" + button + "}"));
        long id = identifier;
        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        WebPageFragment rules = page(Robolectric.buildActivity(PageActivity.class, next).setup().get());
        assertTrue(shadow(webView(rules)).getLastLoadedUrl().startsWith("https://m.test-pages.example/rules.html"));
        Thread.sleep(600);
        findText(rules.getView(), "Rule list").performClick();
        assertEquals("rules-1", answerTo("setNaviOrToPageRbtn", id, 0).getJSONObject("response").getString("callbackId"));
    }

    @Test
    public void logWithAnUnknownLevelAnswersFailureForThatCallOnly() throws Exception {
        JSONObject reply = call("log", "{\"level\":\"loud\",\"log\":\"x\"}");
        assertEquals(false, reply.getBoolean("success"));
        assertTrue(call("log", "{\"level\":\"info\",\"log\":\"x\"}").getBoolean("success"));
    }

    @Test
    public void navigateToRootReturnsToTheMainScreen() throws Exception {
        assertTrue(call("navigateToRoot", "{}").getBoolean("success"));
        Intent root = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), root.getComponent().getClassName());
        assertTrue((root.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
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
        assertTrue(request.getUrl(), request.getUrl().startsWith("https://m.test-pages.example/next.html"));
    }

    @Test
    public void requestHttpApiProxiesThePageRequestWithTheUserTokenOnlyToTheApiHost() throws Exception {
        UserAccountInfo account = new UserAccountInfo();
        account.uid = 9L;
        account.uin = "uin-9";
        account.acid = "acid-9";
        account.token = "token-9";
        UserAccountInfo.saveCache(account);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
        server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
        HostConfig.setEnvironment(true, true);
        try {
            JSONObject reply = call("requestHttpApi", "{\"url\":\"" + HostConfig.getInstance().getApiHost() + "/api/goods\",\"method\":0,"
                    + "\"body\":\"{}\",\"isApiRequest\":true}", 5000);
            RecordedRequest seen = server.takeRequest();
            assertEquals("POST", seen.getMethod());
            assertEquals("token-9", seen.getHeader("AccessToken"));
            assertTrue(reply.getBoolean("success"));
            assertEquals(200, reply.getJSONObject("response").getInt("statusCode"));
            assertTrue(reply.getJSONObject("response").toString().contains("ok"));

            // the same server under another name: a host that is not the app's API host
            reply = call("requestHttpApi", "{\"url\":\"http://localhost:" + server.getPort() + "/api/goods\",\"method\":1,"
                    + "\"isApiRequest\":true}", 5000);
            seen = server.takeRequest();
            assertEquals("GET", seen.getMethod());
            assertNull(seen.getHeader("AccessToken"));
            assertTrue(reply.getBoolean("success"));
        } finally {
            System.clearProperty("tz.test.host");
            server.shutdown();
        }
    }

    /** The WeChat client's requests still waiting for WeChat's answer, with the client set up. */
    private static Map<?, ?> weChatRequests() throws Exception {
        WeChatOpenApiClient.getInstance().init(RuntimeEnvironment.getApplication(), "wx_test");
        Field pending = WeChatOpenApiClient.class.getDeclaredField("pendingCallbacks");
        pending.setAccessible(true);
        return (Map<?, ?>) pending.get(WeChatOpenApiClient.getInstance());
    }

    /** Delivers WeChat's answer to the pending request, as the WeChat app does. */
    private static void answerFromWeChat(BaseResp resp, int type) throws Exception {
        resp.transaction = "`-`-`-`" + WeChatOpenApiClientTest.pendingTransaction();
        Bundle payload = new Bundle();
        resp.toBundle(payload);
        Robolectric.buildActivity(WeChatOpenApiClientEntryActivity.class, WeChatOpenApiClientTest.fromWeChat(payload, type)).create();
    }

    @Test
    public void sdkShareSendsToWeChatAndAnswersWithItsResult() throws Exception {
        weChatRequests().clear();
        assertNull(call("sdkShare", "{\"channel\":\"session\",\"title\":\"Deal\",\"message\":\"Half price\"}"));
        long id = identifier;

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        answerFromWeChat(resp, 2);
        JSONObject reply = answerTo("sdkShare", id, 1000);
        assertTrue(reply.getBoolean("success"));
        assertEquals(0, reply.getJSONObject("response").getInt("errCode"));
        // The share shows a toast; leaves no two-second gap behind for the next test's toast.
        Thread.sleep(2100);
    }

    @Test
    public void saveImagesToAlbumDownloadsThePicturesIntoTheAlbum() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("jpeg-1"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        try {
            JSONObject saved = call("saveImagesToAlbum", "{\"imageUrls\":[\"" + server.url("/a.jpg") + "\"]}", 5000);
            assertEquals(JSApiSaveImagesToAlbumResponse.SUCCESS, saved.getJSONObject("response").getInt("result"));
            JSONObject missing = call("saveImagesToAlbum", "{\"imageUrls\":[\"" + server.url("/gone.jpg") + "\"]}", 5000);
            assertEquals(JSApiSaveImagesToAlbumResponse.DOWNLOAD_FAILED, missing.getJSONObject("response").getInt("result"));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void createTokenAsksWeChatToLogInAndAnswersWhenTheUserCancels() throws Exception {
        Map<?, ?> requests = weChatRequests();
        requests.clear();
        assertNull(call("createToken", "{}"));
        long id = identifier;
        for (int i = 0; i < 250 && requests.isEmpty(); i++) {
            Thread.sleep(20);
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        answerFromWeChat(resp, 1);
        JSONObject reply = answerTo("createToken", id, 5000);
        assertFalse(reply.getJSONObject("response").has("token"));
    }

    @Test
    public void startFaceDetectOpensTheFaceScreenAndAnswersWhenTheUserLeavesIt() throws Exception {
        assertNull(call("startFaceDetect", "{\"bizType\":\"b\",\"extraInfo\":{\"ticket\":\"t\"}}"));
        long id = identifier;
        Intent face = null;
        for (int i = 0; i < 250 && face == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            face = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(20);
        }
        FaceActivity screen = Robolectric.buildActivity(FaceActivity.class, face).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        screen.onBackPressed();
        JSONObject reply = answerTo("startFaceDetect", id, 3000);
        assertFalse(reply.getJSONObject("response").getBoolean("passed"));
        assertEquals("user back", reply.getJSONObject("response").getString("errorInfo"));
    }

    /** The share sheet the page's images reach, once they are downloaded. */
    private Intent awaitShareSheet() throws Exception {
        ShadowActivity activity = shadowOf(page.getActivity());
        Intent chooser = null;
        for (int i = 0; i < 250 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            chooser = activity.getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send;
    }

    @Test
    public void systemShareAndShareSourceHandTheDownloadedImagesToTheShareSheet() throws Exception {
        UserProtocolHelper.userAgree();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MockWebServer server = new MockWebServer();
        for (int i = 0; i < 4; i++) {
            server.enqueue(new MockResponse().setBody("jpeg-" + i));
        }
        server.start();
        try {
            assertTrue(call("systemShare", "{\"type\":\"normal\",\"images\":[\"" + server.url("/1.jpg") + "\",\""
                    + server.url("/2.jpg") + "\"]}").getBoolean("success"));
            assertEquals(2, awaitShareSheet().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

            // shareSource (style 1) copies the text first, then shares its images the same way
            assertTrue(call("shareSource", "{\"shareStyle\":1,\"sharedText\":\"Half price\",\"urlSources\":["
                    + "{\"sourceUrl\":\"" + server.url("/3.jpg") + "\"},{\"sourceUrl\":\"" + server.url("/4.jpg") + "\"}]}")
                    .getBoolean("success"));
            assertEquals(2, awaitShareSheet().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("Half price", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        } finally {
            server.shutdown();
        }
        // The copy shows a toast; leaves no two-second gap behind for the next test's toast.
        Thread.sleep(2100);
    }

    @Test
    public void systemShareWhoseImageFailsToLoadHidesTheSpinner() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoadingHelper.loadingCount = 0;
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        try {
            call("systemShare", "{\"type\":\"normal\",\"images\":[\"" + server.url("/gone.jpg") + "\"]}");
            View spinner = null;
            for (int i = 0; i < 250 && (spinner == null || spinner.getVisibility() == View.VISIBLE); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                spinner = page.getView().findViewById(R2.id.loading_progress_bar);
                Thread.sleep(20);
            }
            assertNotNull(spinner);
            assertEquals(View.GONE, spinner.getVisibility());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void loadingStoppedAfterThePageClosedLeavesNoCountBehind() {
        LoadingHelper.loadingCount = 0;
        LoadingHelper.toggleLoading(page, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LoadingHelper.loadingCount);
        // the user leaves the page while the share is still loading; its stop comes afterwards
        controller.pause().stop().destroy();
        assertNull(page.getView());
        LoadingHelper.toggleLoading(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, LoadingHelper.loadingCount);
    }

    /** An upload server as the upload SDK expects it: a signature, then the file's url. */
    private static MockWebServer uploadServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/file/signature")) {
                    return new MockResponse().setBody("{\"result\":{\"signature\":\"sign-1\"}}");
                }
                return new MockResponse().setBody("{\"url\":\"https://cdn.test/picked.jpg\"}");
            }
        });
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
        HostConfig.setEnvironment(true, true);
        // as TzApp does at its start
        AppVersion.setVersion("2.18.4", 2180400);
        GalerieService.getInstance().setGalerieInnerImpl(new UploadConfig());
        return server;
    }

    @Test
    public void chooseImageUploadsThePickedImageAndAnswersItsUrl() throws Exception {
        MockWebServer server = uploadServer();
        try {
            assertNull(call("chooseImage", "{\"maxCount\":1,\"bucketTag\":\"goods\"}"));
            ShadowActivity activity = shadowOf(page.getActivity());
            ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
            try (FileOutputStream out = new FileOutputStream(picked)) {
                out.write(new byte[]{1, 2, 3});
            }
            activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            JSONObject reply = answerTo("chooseImage", identifier, 10000);
            assertTrue(reply.toString(), reply.getBoolean("success"));
            assertEquals("https://cdn.test/picked.jpg", reply.getJSONObject("response").getJSONArray("imageUrls").getString(0));
        } finally {
            System.clearProperty("tz.test.host");
            server.shutdown();
        }
    }

    @Test
    public void chooseFileUploadsThePickedDocumentAndAnswersItsUrl() throws Exception {
        MockWebServer server = uploadServer();
        try {
            assertNull(call("chooseFile", "{\"bucketTag\":\"docs\",\"fileTypes\":[\"application/pdf\"]}"));
            long id = identifier;
            ShadowActivity activity = shadowOf(page.getActivity());
            ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            // what the documents app hands back: a content uri with its name, size and type
            Uri picked = Uri.parse("content://docs.test/document/7");
            RoboCursor cursor = new RoboCursor();
            cursor.setColumnNames(Arrays.asList(OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DISPLAY_NAME));
            cursor.setResults(new Object[][]{{3L, "application/pdf", "terms.pdf"}});
            ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
            resolver.setCursor(picked, cursor);
            resolver.registerInputStream(picked, new ByteArrayInputStream(new byte[]{7, 8, 9}));
            activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
            JSONObject reply = answerTo("chooseFile", id, 10000);
            assertTrue(reply.toString(), reply.getBoolean("success"));
            assertEquals("https://cdn.test/picked.jpg", reply.getJSONObject("response").getString("downloadUrl"));
        } finally {
            System.clearProperty("tz.test.host");
            server.shutdown();
        }
    }

    /**
     * Calls name, waits for the camera intent, writes what the camera app would into its
     * EXTRA_OUTPUT file (under cacheDir/dir) and returns the page's answer after the upload.
     */
    private JSONObject captureAndUpload(String name, String action, String dir) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MockWebServer server = uploadServer();
        try {
            // FileProvider caches its roots under the first test's data folder; each test has its own.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            assertNull(call(name, "{\"bucketTag\":\"goods\"}"));
            long id = identifier;
            ShadowActivity activity = shadowOf(page.getActivity());
            ShadowActivity.IntentForResult camera = null;
            for (int i = 0; i < 250 && camera == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                ShadowActivity.IntentForResult next = activity.getNextStartedActivityForResult();
                camera = next != null && action.equals(next.intent.getAction()) ? next : null;
                Thread.sleep(20);
            }
            assertNotNull(action, camera);
            Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            File file = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), dir), output.getLastPathSegment());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(new byte[]{4, 5, 6});
            }
            activity.receiveResult(camera.intent, Activity.RESULT_OK, null);
            return answerTo(name, id, 10000);
        } finally {
            System.clearProperty("tz.test.host");
            server.shutdown();
        }
    }

    @Test
    public void takePhotoUploadsThePictureTheCameraWrote() throws Exception {
        JSONObject reply = captureAndUpload("takePhoto", MediaStore.ACTION_IMAGE_CAPTURE, "takePhoto");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals("https://cdn.test/picked.jpg", reply.getJSONObject("response").getString("downloadUrl"));
    }

    @Test
    public void videoRecordingUploadsTheVideoTheCameraWrote() throws Exception {
        JSONObject reply = captureAndUpload("videoRecording", MediaStore.ACTION_VIDEO_CAPTURE, "videoRecording");
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals("https://cdn.test/picked.jpg", reply.getJSONObject("response").getString("downloadUrl"));
    }
}
