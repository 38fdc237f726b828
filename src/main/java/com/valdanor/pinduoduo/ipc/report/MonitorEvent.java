package com.valdanor.pinduoduo.ipc.report;

import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

/**
 * One custom metric of a group: text values go out as tags, numbers as long fields, through the
 * app's report sink.
 */
public class MonitorEvent {
    private static final Random random = new Random();

    private final long groupId;
    private final Map<String, String> tags = new HashMap<>();
    private final Map<String, Long> longFields = new HashMap<>();

    private MonitorEvent(long groupId) {
        this.groupId = groupId;
    }

    public static MonitorEvent create(long groupId) {
        return new MonitorEvent(groupId);
    }

    /** Creates an event of the group and lets the filler set and send it. */
    public static void report(long groupId, Consumer<MonitorEvent> filler) {
        filler.accept(create(groupId));
    }

    /** True for one call in sampling on average; a sampling of 1 or less always passes. */
    public static boolean isSampled(int sampling) {
        return sampling <= 1 || random.nextInt(sampling) == 0;
    }

    public MonitorEvent put(String key, Object value) {
        if (value instanceof Number) {
            longFields.put(key, ((Number) value).longValue());
        } else {
            tags.put(key, String.valueOf(value));
        }
        return this;
    }

    /** Like put, but a null value is left out. */
    public MonitorEvent putOpt(String key, Object value) {
        return value == null ? this : put(key, value);
    }

    public MonitorEvent putAll(Map<String, ?> values) {
        if (values != null) {
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public MonitorEvent putOptAll(Map<String, String> values) {
        if (values != null) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                putOpt(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public void send() {
        TrackerManager.createSink().recordCustom(new CustomReportParams.CustomReportParamsBuilder()
                .setId(groupId)
                .setTags(tags)
                .setLongFields(longFields)
                .build());
    }
}
