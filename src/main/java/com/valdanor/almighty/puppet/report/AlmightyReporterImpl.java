/*
 * Adapts the framework's reporting calls to the global MetricsReporter. The map-based reportKV
 * sorts each entry into tags, string values, longs or floats by key and value type, then picks the
 * MetricsReporter method matching the typed maps it filled. The explicit-map overloads only fill
 * in missing maps and dispatch the same way. Reporting paths look up MetricsReporter.getInstance
 * at call time and return after a warning if none is installed.
 */
package com.valdanor.almighty.puppet.report;

import android.content.Context;
import android.text.TextUtils;

import com.valdanor.almighty.puppet.metrics.MetricsReporter;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.logger.Logger2;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlmightyReporterImpl implements AlmightyReporter {
    /**
     * Empty until setTags, so by default no key counts as a tag. It holds an unmodifiable view of
     * the given set, so later changes the caller makes to that set show through.
     */
    private Set<String> tags = Collections.unmodifiableSet(new HashSet<>());

    // 在下列分组中忽略上报的事件ID
    private final Set<Integer> ignoredEventIds = new HashSet<>();
    /**
     * Filtering applies only to these groups; events in other groups pass whatever their id.
     */
    private final Set<Integer> trackedGroupIds = new HashSet<>();

    public AlmightyReporterImpl(Context context) {
        initEventFilters();
    }

    @Override
    public void setTags(Set<String> tags) {
        this.tags = Collections.unmodifiableSet(tags);
    }

    /**
     * 根据需上报的key，自动选择合适的上报方式
     */
    @Override
    public void reportKV(int groupId, Map<String, Object> values) {
        // An event is dropped only when EventId is a Number, the group is tracked and the id is
        // ignored. For example, group 10066 with EventId 5 is dropped, while group 10066 with
        // EventId 3 and group 1 with EventId 5 are sent.
        Object eventIdObject = values.get("EventId");
        if (eventIdObject instanceof Number) {
            if (trackedGroupIds.contains(groupId) && ignoredEventIds.contains(((Number) eventIdObject).intValue())) {
                Logger2.debug("TAG", "reportKV: groupId:%d eventId: %d is ignore", groupId, ((Number) eventIdObject).intValue());
                return;
            }
        }

        MetricsReporter reporter = MetricsReporter.getInstance();
        if (reporter == null) {
            Logger2.warn("Almighty.AlmightyReporterImpl", "reportKV, cmtReporter is null");
            return;
        }

        Map<String, String> cmtTags = new HashMap<>();
        Map<String, String> cmtValues = null;
        Map<String, Float> cmtFloats = null;
        Map<String, Long> cmtLongs = null;
        // Keys that are null or empty are skipped, and tag membership wins over type. Otherwise
        // integral numbers and booleans go to longs (true as 1), Float and Double go to floats,
        // and everything else goes to strings, with null as "". With tags {scene}, {EventId:3,
        // scene:"a", cost:1.5, ok:true} gives tags {scene:a}, longs {EventId:3, ok:1} and floats
        // {cost:1.5}.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            String tag = "";
            Object value = entry.getValue();
            if (tags.contains(key)) {
                // tags
                if (value != null) {
                    if (value instanceof Boolean) {
                        tag = ((Boolean) value) ? "1" : "0";
                    } else {
                        tag = value.toString();
                    }
                }
                cmtTags.put(key, tag);
            } else if (isLong(value)) {
                if (cmtLongs == null) {
                    cmtLongs = new HashMap<>();
                }
                cmtLongs.put(key, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                if (cmtLongs == null) {
                    cmtLongs = new HashMap<>();
                }
                boolean b = (boolean) value;
                cmtLongs.put(key, b ? 1L : 0L);
            } else if (value instanceof Float || value instanceof Double) {
                if (cmtFloats == null) {
                    cmtFloats = new HashMap<>();
                }
                cmtFloats.put(key, ((Number) value).floatValue());
            } else {
                if (cmtValues == null) {
                    cmtValues = new HashMap<>();
                }
                if (value != null) tag = value.toString();
                cmtValues.put(key, tag);
            }
        }
        // A map that holds only tag keys is not reported at all.
        if(cmtLongs == null && cmtFloats == null && cmtValues == null){
            Logger2.warn("Almighty.AlmightyReporterImpl", "reportKV, empty kv");
            return;
        }
        // String values always go out as a non-null map; which typed maps exist chooses the call,
        // and having both selects reportKVFloatLong.
        if (cmtValues == null) {
            cmtValues = new HashMap<>(0);
        }

        if (cmtLongs == null && cmtFloats == null) {
            reporter.reportKV(groupId, cmtTags, cmtValues);
        } else if (cmtLongs == null && cmtFloats != null) {
            reporter.reportKVFloat(groupId, cmtTags, cmtValues, cmtFloats);
        } else if (cmtLongs != null && cmtFloats == null) {
            reporter.reportKVLong(groupId, cmtTags, cmtValues, cmtLongs);
        } else {
            reporter.reportKVFloatLong(groupId, cmtTags, cmtValues, cmtFloats, cmtLongs);
        }
    }

    /**
     * 按照CMT中KV方式上报，除默认KV
     */
    @Override
    public void reportKV(int groupId, Map<String, String> keys, Map<String, String> values, Map<String, Long> longs, Map<String, Float> floats) {
        MetricsReporter reporter = MetricsReporter.getInstance();
        if (reporter == null) {
            Logger2.warn("Almighty.AlmightyReporterImpl", "reportKV, cmtReporter is null");
            return;
        }
        // This overload sends even when every map is empty: only keys and values are replaced by
        // empty maps, and longs and floats choose the method.
        if (keys == null) {
            keys = new HashMap<>(0);
        }
        if (values == null) {
            values = new HashMap<>(0);
        }

        if (longs == null && floats == null) {
            reporter.reportKV(groupId, keys, values);
        } else if (longs == null) {
            reporter.reportKVFloat(groupId, keys, values, floats);
        } else if (floats == null) {
            reporter.reportKVLong(groupId, keys, values, longs);
        } else {
            reporter.reportKVFloatLong(groupId, keys, values, floats, longs);
        }
    }

    /**
     * 将groupId转为int后按KV方式上报
     */
    @Override
    public void reportPMM(long groupId, Map<String, String> keys, Map<String, String> values, Map<String, Long> longs, Map<String, Float> floats) {
        // The narrowing cast keeps the low 32 bits, so 4294967297L becomes group 1.
        reportKV((int) groupId, keys, values, longs, floats);
    }

    @Override
    public void reportCount(int groupId, int key) {
        reportCount(groupId, key, 1);
    }

    @Override
    public void reportCount(int groupId, int key, int value) {
        MetricsReporter reporter = MetricsReporter.getInstance();
        if (reporter == null) {
            Logger2.warn("Almighty.AlmightyReporterImpl", "reportCount, cmtReporter is null");
            return;
        }
        reporter.reportCount(groupId, key, value);
    }

    @Override
    public void reportCountDaily(int groupId, int key) {
        MetricsReporter reporter = MetricsReporter.getInstance();
        if (reporter == null) {
            Logger2.warn("Almighty.AlmightyReporterImpl", "reportCount, cmtReporter is null");
            return;
        }
        reporter.reportCountDaily(groupId, key, 1);
    }

    private boolean isLong(Object value) {
        // BigInteger, AtomicLong and other Number types are not integral here and fall through to
        // string values.
        return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
    }

    /**
     * Nine event ids are ignored in three groups; a Long EventId is compared after intValue
     * truncation.
     */
    private void initEventFilters() {
        ignoredEventIds.add(2);
        ignoredEventIds.add(5);
        ignoredEventIds.add(6);
        ignoredEventIds.add(7);
        ignoredEventIds.add(8);
        ignoredEventIds.add(9);
        ignoredEventIds.add(10);
        ignoredEventIds.add(13);
        ignoredEventIds.add(14);
        trackedGroupIds.add(10066);
        trackedGroupIds.add(10208);
        trackedGroupIds.add(10025);
    }
}
