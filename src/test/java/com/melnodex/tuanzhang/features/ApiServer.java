package com.melnodex.tuanzhang.features;

import com.melnodex.tuanzhang.network.host.HostConfig;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.config.ConfigService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The app's API for the feature tests: a local server that answers each path from a JSON file in
 * test resources (features/NAME.json) and records what was asked. HostConfig's test hosts point
 * at it through the tz.test.host setting.
 */
public final class ApiServer extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> routes = new HashMap<>();
    private final Map<String, Integer> served = new HashMap<>();
    private final Map<String, String> bodyRoutes = new HashMap<>();

    /** The home tab's API: the cps sign, keywords, goods pages and the header rows' data. */
    public static ApiServer home() {
        return new ApiServer()
                .route("/api/jinbao/utils/get_mp_launch_parameters", "cps_sign")
                .route("/api/jinbao/h5_weak_auth/goods/query_top_keywords", "top_keywords")
                .route("/api/jinbao/h5_weak_auth/goods/query_goods_list_by_opt_id_c_v2", "goods_page")
                .route("/api/jinbao/duo_goods/favorite/discount", "favorite")
                .route("/api/jinbao/captain/query_icon_list", "label_list")
                .route("/api/jinbao/wechat/redpacket/query_url_by_mall_sign", "hongbao")
                .route("/api/jinbao/h5_weak_auth/goods/query_recommend_goods", "subsidy")
                .route("/api/jinbao/captain/cpa/query_landing_page_entry", "cpa_entry")
                .route("/api/jinbao/h5_auth/goods/search", "cpa_goods")
                .route("/api/jinbao/captain/query_float_button", "float_button");
    }

    /** Answers path with the resources in turn, the last one from then on. */
    public ApiServer route(String path, String... resources) {
        routes.put(path, resources);
        served.remove(path);
        return this;
    }

    /** Answers path with resource when the request body holds the given text, before other routes. */
    public ApiServer routeWhen(String path, String bodyHolds, String resource) {
        bodyRoutes.put(path + "\n" + bodyHolds, resource);
        return this;
    }

    public synchronized int count(String path) {
        Integer n = served.get(path);
        return n == null ? 0 : n;
    }

    public ApiServer start() throws IOException {
        server.setDispatcher(this);
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
        HostConfig.setEnvironment(true, true);
        ConfigManager.getInstance().setDelegateClass(LocalConfig.class);
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
        System.clearProperty("tz.test.host");
    }

    public RecordedRequest find(String path) {
        for (RecordedRequest r : requests) {
            if (r.getPath().startsWith(path)) return r;
        }
        return null;
    }

    /** Remote config for the tests: the tracker reports to this server, other keys keep their defaults. */
    public static class LocalConfig implements ConfigService {
        @Override
        public String getConfiguration(String group, String key) {
            return group.startsWith("track.track_") ? "http://" + System.getProperty("tz.test.host") + "/d.gif" : key;
        }

        @Override
        public boolean registerListener(String group, ConfigChangeListener listener) {
            return false;
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String fullPath = request.getPath();
        int q = fullPath.indexOf('?');
        String path = q < 0 ? fullPath : fullPath.substring(0, q);
        String[] resources = routes.get(path);
        String sent = request.getBody().clone().readUtf8();
        String resource = null;
        for (Map.Entry<String, String> e : bodyRoutes.entrySet()) {
            String[] key = e.getKey().split("\n", 2);
            if (key[0].equals(path) && sent.contains(key[1])) {
                resource = e.getValue();
            }
        }
        synchronized (this) {
            int n = count(path);
            served.put(path, n + 1);
            if (resource == null && resources != null) {
                resource = resources[Math.min(n, resources.length - 1)];
            }
        }
        if (resource == null) {
            return new MockResponse().setResponseCode(404);
        }
        InputStream in = ApiServer.class.getResourceAsStream("/features/" + resource + ".json");
        String body = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
