package com.valdanor.pinduoduo.net_base.hera.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The detail of a request together with when its call ended (elapsed-realtime ms) and free-form
 * extras.
 */
public class RequestTrace extends RequestDetailModel {
    public long callEndTime;
    public final Map<String, String> extraMap = new ConcurrentHashMap<>();
}
