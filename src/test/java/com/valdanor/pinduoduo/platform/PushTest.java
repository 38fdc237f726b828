package com.valdanor.pinduoduo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import android.app.Application;

import com.valdanor.pinduoduo.push.base.EmptyPushCallback;
import com.valdanor.pinduoduo.push.base.PushChannel;
import com.valdanor.pinduoduo.push.base.PushCenter;
import com.valdanor.pinduoduo.push.base.PushListenerDispatcher;
import com.valdanor.pinduoduo.push.base.PushTokenStore;
import com.valdanor.pinduoduo.push.base.PushType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.melnodex.api.IKvService;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.valdanor.melnodex.push.PushServiceImpl;
import com.valdanor.router.Router;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
        try {
            HostConfig.setEnvironment(true, true);
            // The app sets up its key-value service first, as TzApp does.
            Router.build("KvService").getGlobalService(IKvService.class).init(context);
            PushCenter.INSTANCE.onRegisterSuccess(context, PushType.HUAWEI, "tok-bind");
            ShadowLooper.idleMainLooper();

            PushServiceImpl service = new PushServiceImpl();
            service.bindPushToken(context);
            RecordedRequest bind = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/api/grotius/channel/record", bind.getPath());
            String bindBody = bind.getBody().readUtf8();
            assertTrue(bindBody, bindBody.contains("tok-bind") && bindBody.contains("huawei"));

            service.unbindPushToken(context);
            RecordedRequest unbind = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/api/grotius/channel/invalid", unbind.getPath());
            assertTrue(unbind.getBody().readUtf8().contains("tok-bind"));
        } finally {
            System.clearProperty("tz.test.host");
            server.shutdown();
        }
    }
}
