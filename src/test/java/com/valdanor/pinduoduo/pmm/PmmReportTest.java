package com.valdanor.pinduoduo.pmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melnodex.tuanzhang.base.MonitorHelper;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.valdanor.abtest.api.AbTestService;
import com.valdanor.abtest.impl.AbProviderImpl;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.config.ConfigService;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.pinduoduo.cmt.data.proto.CmtReportProto.ReportArray;
import com.valdanor.pinduoduo.cmt.data.proto.CmtReportProto.ReportData;
import com.valdanor.pinduoduo.pmm.request.ReportRequestManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

/**
 * A counter through the app's MonitorHelper goes out as a PMM report. The collector library is
 * missing here, so with the downgrade switch on PMMReport gzips the batch itself and posts it to
 * the report host, which the remote config points at this machine.
 */
@RunWith(RobolectricTestRunner.class)
// The reporter's singletons read their config once, so this test gets a sandbox of its own.
@Config(instrumentedPackages = {"com.valdanor.pinduoduo.pmm"})
public class PmmReportTest {
    static int port;
    static ConfigChangeListener requestConfigListener;

    public static class Settings extends AbProviderImpl implements ConfigService {
        @Override
        public String getConfiguration(String key, String defaultValue) {
            if ("pmm.request_config".equals(key)) {
                return "{\"origin_host\":\"127.0.0.1:" + port + "\",\"report_scheme\":\"http\"}";
            }
            return defaultValue;
        }

        @Override
        public boolean registerListener(String key, ConfigChangeListener listener) {
            // the request manager reads its hosts once; a later test in this sandbox reloads them
            if ("pmm.request_config".equals(key)) {
                requestConfigListener = listener;
            }
            return false;
        }

        @Override
        public AbTestService ab() {
            final AbTestService defaults = super.ab();
            return (AbTestService) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{AbTestService.class}, (proxy, method, args) ->
                            "isFlowControl".equals(method.getName()) && "ab_enable_downgrade_so_load_failed_5840".equals(args[0])
                                    ? Boolean.TRUE : method.invoke(defaults, args));
        }
    }

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        ConfigManager.getInstance().setDelegateClass(null);
        AbTestManager.setDelegateClass(null);
        server.shutdown();
    }

    @Test
    public void aCounterIsReportedWithoutTheCollectorLibrary() throws Exception {
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(200);
            }
        });
        serveReports();

        // TzApp has started the monitor service; a start-up counter of its own may arrive first.
        MonitorHelper.monitorInc(10001L, 3L);

        // a batch may carry the start-up counters too: the test's counter is looked for in each
        ReportArray batch = null;
        ReportData data = null;
        for (int i = 0; i < 10 && data == null; i++) {
            RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
            assertNotNull(request);
            assertEquals("/api/pmm/defined", request.getPath());
            assertEquals("gzip", request.getHeader("Content-Encoding"));
            batch = ReportArray.parseFrom(gunzip(request.getBody().inputStream()));
            for (ReportData each : batch.getDataList()) {
                if ("10001".equals(each.getId())) {
                    data = each;
                }
            }
        }
        assertNotNull(data);
        assertEquals("93", batch.getApp());
        assertEquals("soLoadFailed", batch.getTagsMap().get("reportStrategy"));
        assertEquals(400, data.getCode());
        assertEquals(Long.valueOf(3L), data.getLongFieldsMap().get("metricId").getValuesList().get(0));
        assertEquals(Long.valueOf(1L), data.getLongFieldsMap().get("value").getValuesList().get(0));
    }

    @Test
    public void bytesHeldInTheBackgroundAreSentOnceItIsLeft() throws Exception {
        LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                bodies.add(request.getBody().readUtf8());
                return new MockResponse().setResponseCode(200);
            }
        });
        serveReports();
        if (requestConfigListener != null) {
            requestConfigListener.onConfigChanged("pmm.request_config", null, null);
        }

        // the app's callback, with the background flag set by the test
        Field field = PMMReport.class.getDeclaredField("callback");
        field.setAccessible(true);
        final ReportCallback app = (ReportCallback) field.get(PMMReport.getInstance());
        final AtomicBoolean background = new AtomicBoolean(true);
        field.set(PMMReport.getInstance(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ReportCallback.class}, (proxy, method, args) ->
                        "isBackgroundAllowed".equals(method.getName()) ? background.get() : method.invoke(app, args)));
        try {
            ReportRequestManager.getInstance().reportBytes("/api/pmm/defined", "held in the background".getBytes(), "1");
            background.set(false);
            ReportRequestManager.getInstance().reportBytes("/api/pmm/defined", "sent in the foreground".getBytes(), "2");

            boolean held = false;
            for (String body; !held && (body = bodies.poll(20, TimeUnit.SECONDS)) != null; ) {
                held = body.equals("held in the background");
            }
            assertTrue(held);
        } finally {
            field.set(PMMReport.getInstance(), app);
        }
    }

    /** Starts the report host and points the test environment and the settings at it. */
    private void serveReports() throws Exception {
        server.start();
        port = server.getPort();
        HostConfig.setEnvironment(false, false);
        ConfigManager.getInstance().setDelegateClass(Settings.class);
        AbTestManager.setDelegateClass(Settings.class);
    }

    private static byte[] gunzip(InputStream body) throws Exception {
        InputStream in = new GZIPInputStream(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
