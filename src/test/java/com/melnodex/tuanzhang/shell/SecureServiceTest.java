package com.melnodex.tuanzhang.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.melnodex.api.IKvService;
import com.melnodex.tuanzhang.app.ISecureService;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.router.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** SecureService signs the device data, posts it to the phantom endpoint and keeps the PDD id. */
// A sandbox of its own: after an earlier test's consent TzApp's start reports to this server too
// (crash and APM start-up, remote config), which would take the reply queued here.
@Config(instrumentedPackages = {"com.melnodex.tuanzhang.shell.SecureServiceTest"})
@RunWith(RobolectricTestRunner.class)
public class SecureServiceTest {

    @Test
    public void pddIdIsRequestedStoredAndAnnounced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        BaseKit.context = app;
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"pdd_id\":\"pdd-123\",\"server_time\":\"1\"}"));
        server.start();
        try {
            System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
            HostConfig.setEnvironment(true, true);
            Router.build("KvService").getGlobalService(IKvService.class).init(app);

            ISecureService service = Router.build(ISecureService.NAME).getGlobalService(ISecureService.class);
            List<String> announced = new ArrayList<>();
            service.addPddIdListener(announced::add);
            service.initPddId(app);

            long deadline = System.currentTimeMillis() + 10_000;
            while (announced.isEmpty() && System.currentTimeMillis() < deadline) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(1, announced.size());
            assertEquals("pdd-123", announced.get(0));
            assertEquals("pdd-123", SessionStore.INSTANCE.getPddId());

            RecordedRequest request = server.takeRequest();
            assertEquals("/api/phantom/fbdbpuedv/iurdxkfyb", request.getPath());
            assertTrue(request.getBody().readUtf8().contains("\"name\":\"pdd_jinbao\""));
        } finally {
            server.shutdown();
            System.clearProperty("tz.test.host");
        }
    }
}
