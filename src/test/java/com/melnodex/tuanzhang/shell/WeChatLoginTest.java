package com.melnodex.tuanzhang.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.melnodex.api.IKvService;
import com.melnodex.api.IMonitorService;
import com.melnodex.tuanzhang.base.MonitorHelper;
import com.melnodex.api.IWeChatLogin;
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClient;
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClientEntryActivity;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.valdanor.config.ConfigManager;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.router.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * WeChat login as the JS createToken call runs it ("IWeChatLogin"): WeChat's answer arrives at the
 * callback activity, its code goes to the login API, and the session is saved; a 43021 answer
 * (the app must be upgraded) fails the login.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

    private final List<String> loginBodies = new ArrayList<>();

    private MockWebServer server(String loginReply) throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/login")) {
                    loginBodies.add(request.getBody().readUtf8());
                    return new MockResponse().setBody(loginReply);
                }
                if (request.getPath().startsWith("/api/jinbao/user/info")) {
                    return new MockResponse().setBody("{\"success\":true,\"errorCode\":0,\"result\":{\"userId\":42,\"userRole\":2,\"userName\":\"Ann\",\"avatar\":\"a.png\"}}");
                }
                return new MockResponse();
            }
        });
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
        HostConfig.setEnvironment(true, true);
        DownloadServiceTest.LocalTracking.trackUrl = server.url("/d.gif").toString();
        ConfigManager.getInstance().setDelegateClass(DownloadServiceTest.LocalTracking.class);
        return server;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> pending() throws Exception {
        Field field = WeChatOpenApiClient.class.getDeclaredField("pendingCallbacks");
        field.setAccessible(true);
        return new HashSet<>(((Map<String, ?>) field.get(WeChatOpenApiClient.getInstance())).keySet());
    }

    /**
     * The login counts its steps through MonitorHelper. Until MonitorServiceImpl (which reports
     * through the PMM reporter) is in the build, the router has no MonitorService, so the test
     * hands MonitorHelper a plain counter in its place.
     */
    private static void useMonitorServiceOrCounter() throws Exception {
        Field field = MonitorHelper.class.getDeclaredField("monitorService");
        field.setAccessible(true);
        if (field.get(null) == null) {
            field.set(null, new IMonitorService() {
                @Override
                public void init(Context context) {
                }

                @Override
                public void monitorInc(long id, long metricId) {
                }

                @Override
                public void dailyMonitorInc(long id, long metricId) {
                }

                @Override
                public void dailyUserMonitorInc(long id, long metricId) {
                }
            });
        }
    }

    /** Logs in headlessly and answers as the WeChat app does; returns the callback's result. */
    private List<Boolean> login(int errCode, String code) throws Exception {
        useMonitorServiceOrCounter();
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        BaseKit.context = app;
        Router.build("KvService").getGlobalService(IKvService.class).init(app);
        WeChatOpenApiClient.getInstance().init(app, "wx_test");
        Set<String> before = pending();

        List<Boolean> results = new ArrayList<>();
        Router.build("IWeChatLogin").getGlobalService(IWeChatLogin.class).getLoginToken(success -> {
            synchronized (results) {
                results.add(success);
            }
        });
        String transaction = null;
        long end = System.currentTimeMillis() + 10_000;
        while (transaction == null && System.currentTimeMillis() < end) {
            Set<String> now = pending();
            now.removeAll(before);
            transaction = now.isEmpty() ? null : now.iterator().next();
            Thread.sleep(10);
        }
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.transaction = "`-`-`-`" + transaction;
        Bundle payload = new Bundle();
        resp.toBundle(payload);
        Robolectric.buildActivity(WeChatOpenApiClientEntryActivity.class, WeChatOpenApiClientTest.fromWeChat(payload, 1)).create();

        end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            synchronized (results) {
                if (!results.isEmpty()) {
                    break;
                }
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return results;
    }

    @Test
    public void weChatCodeIsExchangedForASavedSession() throws Exception {
        MockWebServer server = server("{\"uid\":42,\"uin\":\"uin-42\",\"access_token\":\"token-42\",\"acid\":\"acid-42\"}");
        try {
            List<Boolean> results = login(BaseResp.ErrCode.ERR_OK, "wx-code-1");
            assertEquals(1, results.size());
            assertTrue(results.get(0));
            assertTrue(loginBodies.get(0).contains("\"code\":\"wx-code-1\""));
            assertTrue(loginBodies.get(0).contains("\"app_id\":\"10004\""));
            assertEquals("token-42", SessionStore.INSTANCE.getToken());
            assertEquals(42L, SessionStore.INSTANCE.getUid());
            assertEquals("Ann", SessionStore.INSTANCE.getString("KV_USER_NAME", null));
        } finally {
            ConfigManager.getInstance().setDelegateClass(null);
            server.shutdown();
            System.clearProperty("tz.test.host");
        }
    }

    @Test
    public void aSecondLoginAnswersOnlyItsOwnCaller() throws Exception {
        MockWebServer server = server("{\"uid\":42,\"uin\":\"uin-42\",\"access_token\":\"token-42\",\"acid\":\"acid-42\"}");
        try {
            List<Boolean> first = login(BaseResp.ErrCode.ERR_OK, "wx-code-3");
            List<Boolean> second = login(BaseResp.ErrCode.ERR_OK, "wx-code-4");
            assertEquals(1, second.size());
            assertEquals(1, first.size());
        } finally {
            ConfigManager.getInstance().setDelegateClass(null);
            server.shutdown();
            System.clearProperty("tz.test.host");
        }
    }

    @Test
    public void upgradeRequiredAnswerFailsTheLogin() throws Exception {
        MockWebServer server = server("{\"error_code\":43021,\"error_msg\":\"upgrade\"}");
        try {
            SessionStore.INSTANCE.remove("CACHED_TOKEN");
            List<Boolean> results = login(BaseResp.ErrCode.ERR_OK, "wx-code-2");
            assertEquals(1, results.size());
            assertEquals(false, results.get(0));
            assertEquals("", SessionStore.INSTANCE.getToken());
        } finally {
            ConfigManager.getInstance().setDelegateClass(null);
            server.shutdown();
            System.clearProperty("tz.test.host");
        }
    }
}
