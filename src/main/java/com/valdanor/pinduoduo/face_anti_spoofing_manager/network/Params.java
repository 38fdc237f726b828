/*
 * Collects request fields in a string-keyed map that is serialized to JSON. Each instance starts
 * with a req_id made of a generated UUID, a dash and the current millis, and put chains.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.network;

import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.basekit.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class Params {
    private final HashMap<String, Object> params = new HashMap<>();

    public Params() {
        params.put("req_id", generateRequestId());
    }

    public Params put(String k, Object v) {
        // A repeated key replaces its earlier value, req_id included.
        params.put(k, v);
        return this;
    }

    @Override
    public String toString() {
        return JsonFormatUtils.toJson((Map) params.clone());
    }

    private String generateRequestId() {
        return StringUtils.generateUuid() + "-" + System.currentTimeMillis();
    }
}
