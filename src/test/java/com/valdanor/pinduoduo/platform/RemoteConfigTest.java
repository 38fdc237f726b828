package com.valdanor.pinduoduo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdanor.core.ab.AbTestManager;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.UpdateManager;
import com.valdanor.pinduoduo.arch.config.mango.gray.CvParser;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Remote A/B config as the app's start wires it (AppBootstrap points AbTestManager at
 * RemoteConfigProxy): the A/B values that the app fetches from the config server are stored, read
 * back, and a listener hears the change.
 */
@RunWith(RobolectricTestRunner.class)
// The remote config is created once a process: a sandbox of its own, so that this app start makes
// the first fetch, to the server that the test starts before the app.
@Config(instrumentedPackages = {"com.valdanor.pinduoduo.platform.RemoteConfigTest"})
public class RemoteConfigTest {
    private static final CountDownLatch listening = new CountDownLatch(1);
    private static MockWebServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MockWebServer();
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
    }

    @AfterClass
    public static void stopServer() throws Exception {
        System.clearProperty("tz.test.host");
        server.shutdown();
    }

    @Test
    public void fetchedAbValueIsStoredReadBackAndHeard() throws Exception {
        assertFalse(AbTestManager.getInstance().isFlowControl("ab_new_home_5", false));
        final AtomicInteger heard = new AtomicInteger();
        AbTestManager.getInstance().addAbChangeListener(heard::incrementAndGet);
        listening.countDown();

        for (int i = 0; i < 100 && heard.get() == 0; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }

        assertTrue(heard.get() > 0);
        assertTrue(AbTestManager.getInstance().isFlowControl("ab_new_home_5", false));
    }

    @Test
    public void cvOfTheRunningEnvironmentIsAccepted() {
        // JUnit's fixed method order runs this after the fetch case, which needs the first app start.
        // index 3 is "0" for a prod cv; the cv of the environment the app runs in is valid
        String flag = Foundation.instance().environment().isProd() ? "0" : "1";
        assertTrue(CvParser.checkFormat("000" + flag + "06010000000012"));
    }

    @Test
    public void latestValuesAreStoredForAListenerWithoutLaunchProperties() {
        List<String> heard = new ArrayList<>();
        UpdateManager manager = new UpdateManager(null, Collections.singletonList(uidListener(UpdateManager.ResourceType.AB, heard)));
        manager.updateAllLocalProperties(UpdateManager.ResourceType.AB);
        // the stored uid is the current one, so the same uid is no change
        manager.onUidChanged(RemoteConfig.getProvider().getChannel());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void uidChangeReachesListenersPastOneAlreadyUpToDate() {
        List<String> heard = new ArrayList<>();
        UpdateManager.PropertyListener upToDate = uidListener(UpdateManager.ResourceType.AB, heard);
        upToDate.launchProperties = EnumSet.noneOf(UpdateManager.LocalProperty.class);
        UpdateManager manager = new UpdateManager(null, Arrays.asList(upToDate, uidListener(UpdateManager.ResourceType.Config, heard)));
        manager.updateAllLocalProperties(UpdateManager.ResourceType.AB);
        String uid = RemoteConfig.getProvider().getChannel();
        manager.onUidChanged(uid);
        assertEquals(Collections.singletonList("Config:" + uid), heard);
    }

    /** A listener of the given resource type that hears uid changes; it has no launch properties. */
    private static UpdateManager.PropertyListener uidListener(UpdateManager.ResourceType type, List<String> heard) {
        UpdateManager.PropertyListener listener = new UpdateManager.PropertyListener(type) {
            @Override
            public void onPropertyChanged(UpdateManager.LocalProperty lp, String newVal, String reason) {
                heard.add(type + ":" + newVal);
            }
        };
        listener.dynamicProperties = EnumSet.of(UpdateManager.LocalProperty.UID);
        return listener;
    }
}
