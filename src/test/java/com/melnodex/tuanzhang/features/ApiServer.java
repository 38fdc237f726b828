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
    private final Map<String, String> routes = new HashMap<>();

    public ApiServer route(String path, String resource) {
        routes.put(path, resource);
        return this;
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
        String path = request.getPath();
        int q = path.indexOf('?');
        String resource = routes.get(q < 0 ? path : path.substring(0, q));
        if (resource == null) {
            return new MockResponse().setResponseCode(404);
        }
        InputStream in = ApiServer.class.getResourceAsStream("/features/" + resource + ".json");
        String body = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
