package com.valdanor.pinduoduo.platform;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melnodex.api.IKvService;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.melnodex.remote_config.RemoteConfigProxy;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.internal.AppToolsImpl;
import com.valdanor.router.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Remote A/B config as the app wires it (AbTestManager delegating to RemoteConfigProxy): the A/B
 * values fetched from the config server are stored, read back, and a listener hears the change.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void fetchedAbValueIsStoredReadBackAndHeard() throws Exception {
        final CountDownLatch listening = new CountDownLatch(1);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().equals("/api/app/v2/abtest")) {
                    listening.await(10, TimeUnit.SECONDS);
                    return new MockResponse().setBody("{\"ab_ver\":5,\"type\":1,\"digest\":\"d5\","
                            + "\"items\":[{\"k\":\"ab_new_home_5\",\"v\":true,\"t\":1}]}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());

        Application app = RuntimeEnvironment.getApplication();
        Foundation.setAppToolsImplClz(AppToolsImpl.class);
        Foundation.init((msg, e) -> { }, app, new Foundation.InitProvider() {
            @Override
            public String pddId() {
                return "pdd-42";
            }
        }).environment().setEnv(Environment.Type.TEST);
        Router.build("KvService").getGlobalService(IKvService.class).init(app);
        AbTestManager.setDelegateClass(RemoteConfigProxy.class);

        assertFalse(AbTestManager.getInstance().isFlowControl("ab_new_home_5", false));
        final AtomicInteger heard = new AtomicInteger();
        AbTestManager.getInstance().addAbChangeListener(heard::incrementAndGet);
        listening.countDown();

        for (int i = 0; i < 100 && heard.get() == 0; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        server.shutdown();

        assertTrue(heard.get() > 0);
        assertTrue(AbTestManager.getInstance().isFlowControl("ab_new_home_5", false));
    }
}
