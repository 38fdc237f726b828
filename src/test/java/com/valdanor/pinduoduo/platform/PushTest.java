package com.valdanor.pinduoduo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valdanor.pinduoduo.push.base.EmptyPushCallback;
import com.valdanor.pinduoduo.push.base.PushChannel;
import com.valdanor.pinduoduo.push.base.PushCenter;
import com.valdanor.pinduoduo.push.base.PushListenerDispatcher;
import com.valdanor.pinduoduo.push.base.PushTokenStore;
import com.valdanor.pinduoduo.push.base.PushType;
import com.valdanor.pinduoduo.push.xinge.XingePushReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.melnodex.api.UserProtocolHelper;
import com.melnodex.tuanzhang.TzApp;
import com.melnodex.tuanzhang.features.ApiServer;
import com.melnodex.tuanzhang.features.Screens;
import com.melnodex.tuanzhang.login.LoginServiceHelper;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.push.PushHelper;
import com.melnodex.tuanzhang.storage.SessionStore;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void vendorEventsReachTheAppListenerThroughTheBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> seen = new ArrayList<>();
        PushListenerDispatcher.INSTANCE.addListener(new EmptyPushCallback() {
            @Override
            public void onRegisterSuccess(Context c, PushType type, String token) {
                seen.add("register " + type + " " + token);
            }

            @Override
            public void onRegisterFailure(Context c, PushType type, int code, String message) {
                seen.add("failure " + type + " " + code);
            }

            @Override
            public void onUnregisterSuccess(Context c, PushType type) {
                seen.add("unregister " + type);
            }

            @Override
            public void onMessageReceived(Context c, PushType type, String content) {
                seen.add("message " + content);
            }
        });

        PushCenter.INSTANCE.onRegisterSuccess(context, PushType.HUAWEI, "tok-1");
        ShadowLooper.idleMainLooper();
        assertEquals("tok-1", PushTokenStore.getToken(PushType.HUAWEI));

        PushCenter.INSTANCE.onMessageReceived(context, PushType.HUAWEI, "{\"msg\":\"hi\"}");
        PushCenter.INSTANCE.onUnregisterSuccess(context, PushType.HUAWEI);
        ShadowLooper.idleMainLooper();

        assertEquals("", PushTokenStore.getToken(PushType.HUAWEI));
        assertEquals(List.of("register HUAWEI tok-1", "message {\"msg\":\"hi\"}", "unregister HUAWEI"), seen);
    }

    @Test
    public void channelsAreFoundAndAnUnsupportedRomReportsFailure() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> seen = new ArrayList<>();
        PushListenerDispatcher.INSTANCE.addListener(new EmptyPushCallback() {
            @Override
            public void onRegisterFailure(Context c, PushType type, int code, String message) {
                seen.add(type + " " + code + " " + message);
            }
        });
        Iterator<PushChannel> channels = PushListenerDispatcher.INSTANCE.loadChannels();
        PushChannel channel = channels.next();
        assertEquals(PushType.HUAWEI, channel.getType());
        channel.init(app);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("HUAWEI 36001 not supported"), seen);
    }

    @Test
    public void theAppBindsAndUnbindsTheStoredToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"success\":true}");
            }
        });
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
        try {
            HostConfig.setEnvironment(true, true);
            PushCenter.INSTANCE.onRegisterSuccess(context, PushType.HUAWEI, "tok-bind");
            ShadowLooper.idleMainLooper();

            PushHelper.bindPushToken(context);
            String bindBody = takeRequest(server, "/api/grotius/channel/record").getBody().readUtf8();
            assertTrue(bindBody, bindBody.contains("tok-bind") && bindBody.contains("huawei"));

            PushHelper.unbindPushToken(context);
            assertTrue(takeRequest(server, "/api/grotius/channel/invalid").getBody().readUtf8().contains("tok-bind"));
        } finally {
            System.clearProperty("tz.test.host");
            server.shutdown();
        }
    }

    /** TzApp on a launch after the user agreed to the protocol on an earlier one. */
    public static class AgreedApp extends TzApp {
        @Override
        public void onCreate() {
            UserProtocolHelper.userAgree();
            super.onCreate();
        }
    }

    @Test
    @Config(application = AgreedApp.class)
    public void aTokenAVendorSendsAfterLoginIsBoundForTheUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // no vendor's ROM here: the start turned the Tencent receiver off
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, XingePushReceiver.class)));
        ApiServer api = new ApiServer().start();
        try {
            SessionStore.INSTANCE.setToken("token-1");
            SessionStore.INSTANCE.setUid(4242L);
            // HMS hands the app's receiver its token
            app.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION")
                    .setPackage(app.getPackageName()).putExtra("device_token", "tok-vendor"));

            // the app binds ten seconds after the token arrives
            Screens.waitFor(() -> {
                Screens.pass(1000);
                return api.find("/api/grotius/channel/record") != null;
            });
            String body = api.find("/api/grotius/channel/record").getBody().readUtf8();
            assertTrue(body, body.contains("tok-vendor") && body.contains("\"uid\":4242"));
        } finally {
            LoginServiceHelper.logout();
            api.stop();
        }
    }

    /** The first request to the path: the app's start sends its own requests to the same host. */
    private static RecordedRequest takeRequest(MockWebServer server, String path) throws InterruptedException {
        for (RecordedRequest request; (request = server.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (path.equals(request.getPath())) {
                return request;
            }
        }
        throw new AssertionError("no request to " + path);
    }
}
