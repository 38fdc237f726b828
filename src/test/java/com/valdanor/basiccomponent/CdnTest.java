package com.valdanor.basiccomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.config.ConfigService;
import com.valdanor.pinduoduo.arch.config.mango.fetch.ConfigHttpFetcherFactory;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A fetch through the CDN client as the remote-config fetch makes it: the route strategy rewrites
 * the placeholder host to this machine, and a status in the downgrade list moves the retry to the
 * strategy's backup domain.
 */
@RunWith(RobolectricTestRunner.class)
// The CDN strategy is read once per process, so this test gets a sandbox (process) of its own.
@Config(instrumentedPackages = {"com.valdanor.basiccomponent.cdn"})
public class CdnTest {
    /**
     * The remote config the app reads its CDN recovery strategy from.
     */
    public static class StrategyConfig implements ConfigService {
        @Override
        public String getConfiguration(String key, String defaultValue) {
            if ("cdn.recovery_strategy".equals(key)) {
                return "{\"route_strategy\":[{\"input\":\"cdn.example\",\"output\":\"localhost\",\"scheme\":0,\"rule\":1,"
                        + "\"abKey\":\"ab_cdn_route_t00img_contain_5420\"}],"
                        + "\"backup_domain_strategy\":[{\"domain\":\"localhost\",\"backup_domains\":{\"127.0.0.1\":100}}],"
                        + "\"retry_info\":{\"retry_threshold\":3},\"domain_ban_threshold\":5,\"domain_detect_threshold\":50}";
            }
            return defaultValue;
        }

        @Override
        public boolean registerListener(String key, ConfigChangeListener listener) {
            return false;
        }
    }

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        ConfigManager.getInstance().setDelegateClass(null);
        server.shutdown();
    }

    @Test
    public void aFailedDomainFailsOverToItsBackup() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(502));
        server.enqueue(new MockResponse().setBody("{\"config\":1}"));
        server.start();
        ConfigManager.getInstance().setDelegateClass(StrategyConfig.class);
        CdnClient client = new CdnClient.CdnClientBuilder().setDataFetcher(new ConfigHttpFetcherFactory())
                .setBusinessType("config").setContext(RuntimeEnvironment.getApplication()).build();

        Response response = client.newFetchTask("http://cdn.example:" + server.getPort() + "/config.json", null).execute();

        assertEquals(200, response.code());
        assertEquals("{\"config\":1}", response.body().string());
        RecordedRequest first = server.takeRequest();
        RecordedRequest second = server.takeRequest();
        assertTrue(first.getHeader("Host").startsWith("localhost:"));
        assertTrue(second.getHeader("Host").startsWith("127.0.0.1:"));
        assertEquals("/config.json", second.getPath());
    }
}
