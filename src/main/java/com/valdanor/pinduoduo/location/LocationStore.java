package com.valdanor.pinduoduo.location;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's last known location fields (such as "city"), read by the config update manager.
 */
public class LocationStore {

    public interface LocationListener {
    }

    private static final LocationStore INSTANCE = new LocationStore();

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final List<LocationListener> listeners = new CopyOnWriteArrayList<>();

    public static LocationStore getInstance() {
        return INSTANCE;
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public void addListener(LocationListener listener) {
        listeners.add(listener);
    }
}
