/*
 * Holds the data of one report: its type, id, tag and extra string maps, lists of long and float
 * values per key, flags and a timestamp. The constructor copies the given maps into fresh
 * HashMaps, so the subclasses' builders can keep changing their own maps after build. Subclasses
 * first pass their one-value-per-key maps through wrapSingletonValues to fit the list-valued
 * fields.
 */
package com.valdanor.tracker.api.report.params;

import android.content.Context;

import com.valdanor.logger.Logger2;
import com.valdanor.tracker.api.report.ReportType;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseReportParams {

    private Context context;
    private final ReportType type;
    private final String id;
    /**
     * Never null: it starts as an empty HashMap even when the constructor gets null, and the same
     * holds for the other three maps.
     */
    private final Map<String, String> tags;
    private final Map<String, String> extras;
    private final Map<String, List<Long>> longFields;
    private final Map<String, List<Float>> floatFields;
    /**
     * Set once, to the wall-clock time when the object is built.
     */
    private final long timestamp;
    private final boolean sampled;
    private final boolean realtime;
    private final boolean foreground;

    private String pageUrl;
    private String pageTitle;
    private int errorCode;
    private String sessionId;
    /**
     * Default timeout, equal to the CustomReportParams builder default of 10_000.
     */
    private int timeout = 10_000;

    public BaseReportParams(ReportType type, String id, Map<String, String> tags, Map<String, String> extras, Map<String, List<Long>> longFields, Map<String, List<Float>> floatFields, boolean sampled, boolean realtime, boolean foreground) {
        this.type = type;
        this.id = id;
        this.sampled = sampled;
        this.realtime = realtime;
        this.foreground = foreground;
        this.timestamp = System.currentTimeMillis();
        this.tags = new HashMap<>();
        this.extras = new HashMap<>();
        this.longFields = new HashMap<>();
        this.floatFields = new HashMap<>();
        // If a putAll throws, the maps filled so far keep their entries and the rest stay empty.
        // The error is only logged.
        try {
            if (!isNullOrEmpty(tags)) {
               this.tags.putAll(tags);
            }
            if (!isNullOrEmpty(extras)) {
                this.extras.putAll(extras);
            }
            if (!isNullOrEmpty(longFields)) {
                this.longFields.putAll(longFields);
            }
            if (!isNullOrEmpty(floatFields)) {
                this.floatFields.putAll(floatFields);
            }
        } catch (Throwable throwable) {
            Logger2.warn("AcmeReport.BaseReportParams", "build BaseReportParams throw:%s, id:%s", throwable.toString(), id);
        }
    }

    void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the internal map itself, so changes by the caller alter this report. The same holds
     * for the other map getters.
     */
    public Map<String, String> getTags() {
        return tags;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public Map<String, List<Long>> getLongFields() {
        return longFields;
    }

    public Map<String, List<Float>> getFloatFields() {
        return floatFields;
    }

    public ReportType getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getId() {
        return id;
    }

    public boolean isSampled() {
        return sampled;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    static <K,V> boolean isNullOrEmpty(Map<K,V> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Turns each value into a one-element list and drops pairs whose key or value is null. A null
     * or empty input gives null, which the constructor treats as empty. For example, {"a"=1,
     * "b"=null} becomes {"a"=[1]}.
     */
    static <K,V> Map<K,List<V>> wrapSingletonValues(Map<K,V> inputMap) {
        if (isNullOrEmpty(inputMap)) {
            return null;
        }
        Map<K,List<V>> outputMap = new HashMap<>();
        for (Map.Entry<K,V> entry : inputMap.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                Logger2.verbose("AcmeReport.BaseReportParams", "removeNullValuePair, key:%s, value:%s", entry.getKey(), entry.getValue());

                continue;
            }
            // singletonList is immutable, so the lists stored in longFields and floatFields cannot
            // be appended to.
            outputMap.put(entry.getKey(), Collections.singletonList(entry.getValue()));
        }
        return outputMap;
    }

    /**
     * Covers only the id and the four maps. The type, timestamp and flags are left out.
     */
    @Override
    public String toString() {
        return "BaseReportParams{"  +
                "idRawValue='" + id + '\'' +
                ", tagsMap=" + tags  +
                ", extrasMap=" + extras +
                ", longFields=" + longFields +
                ", floatFields=" + floatFields +
                '}';
    }
}
