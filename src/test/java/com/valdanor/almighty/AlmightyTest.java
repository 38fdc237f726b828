package com.valdanor.almighty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valdanor.almighty.ai.context.AlmightyAIModelManager;
import com.valdanor.almighty.bean.AiCallback;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.event.UnicastEventCenter;
import com.valdanor.almighty.event.model.AlmightyEvent;
import com.valdanor.almighty.service.ai.AiService;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.config.ConfigService;
import com.valdanor.pinduoduo.faceantispoofing.almighty.FaceAntiSpoofingImpl;
import com.valdanor.pinduoduo.faceantispoofing.almighty.FaceAntiSpoofingSessionJni;

import java.io.File;
import java.io.FileWriter;
import java.lang.ref.Reference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Almighty as TzApp sets it up, with the face anti-spoofing session registered and its model
 * component in place; the native AI libraries cannot be loaded here, so creating the session stops
 * at the library check.
 */
@RunWith(RobolectricTestRunner.class)
// The model manager and the puppet keep process-wide state, so this test gets a sandbox of its own.
@Config(instrumentedPackages = {"com.valdanor.almighty.AlmightyTest"})
public class AlmightyTest {
    private static final String COMPONENT = "com.valdanor.pinduoduo.almighty.model.faceantispoofing";

    /**
     * The remote config that maps the model id to its component.
     */
    public static class ModelConfig implements ConfigService {
        @Override
        public String getConfiguration(String key, String defaultValue) {
            if ("almighty.model_config".equals(key)) {
                return "{\"face_anti_spoofing\":{\"component\":\"" + COMPONENT + "\"}}";
            }
            return defaultValue;
        }

        @Override
        public boolean registerListener(String key, ConfigChangeListener listener) {
            return false;
        }
    }

    @After
    public void tearDown() {
        ConfigManager.getInstance().setDelegateClass(null);
    }

    @Test
    public void theAppsSetupRegistersTheAiServiceAndTheFaceSessionStopsAtTheNativeLibraries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigManager.getInstance().setDelegateClass(ModelConfig.class);
        // The model component as AlmightyFileSystemImpl unpacks it from the assets; its native files
        // are the native host's part.
        File component = new File(app.getFilesDir(), "component/" + COMPONENT);
        component.mkdirs();
        try (FileWriter writer = new FileWriter(new File(component, "config.json"))) {
            writer.write("{\"id\":\"face_anti_spoofing\",\"type\":\"face_anti_spoofing\",\"version\":1,\"output\":[\"state\"]}");
        }
        // TzApp set Almighty up and registered the face session as it started.
        assertFalse(AlmightyAIModelManager.registerAiJni("face_anti_spoofing", FaceAntiSpoofingSessionJni.class));

        assertNotNull(Almighty.getAlmighty());
        assertNotNull(Almighty.getService(app, AiService.class));

        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<StatusCode> status = new AtomicReference<>();
        new FaceAntiSpoofingImpl().initialize(app, 1, null, new AiCallback<StatusCode>() {
            @Override
            public void callback(StatusCode code) {
                status.set(code);
                done.countDown();
            }

            @Override
            public void onComplete() {
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // the preload's check of the pnn library, which can be neither loaded nor fetched here
        assertEquals(StatusCode.DOWNLOAD_SO_FAILED, status.get());
    }

    // A sandbox of its own: Almighty keeps the app of the first start in a sandbox, and the face
    // session's test puts its model in the files of its own app.
    @Test
    @Config(instrumentedPackages = {"com.valdanor.almighty.AlmightyUnicastTest"})
    public void aUnicastEventReachesTheListenerItNames() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<AlmightyEvent> received = new AtomicReference<>();
        AlmightyCallback<AlmightyEvent> listener = event -> {
            received.set(event);
            done.countDown();
        };
        String listenerId = UnicastEventCenter.getInstance().registerListener("ai", "model", listener);
        AlmightyEvent event = new AlmightyEvent("update", "{}", "model", listenerId);
        UnicastEventCenter.getInstance().publishEvent("ai", event.getCategory(), event.getName(), event);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(event, received.get());
        // the center holds its listeners weakly
        Reference.reachabilityFence(listener);
    }
}
