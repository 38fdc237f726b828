/*
 * Mutable record of one web request's phase timestamps, transport flags, outcome and retry or
 * multi-active state. toString turns it into a single line for logging.
 */
package com.valdanor.pinduoduo.fastweb;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FastWebDetailModel {
    /**
     * Each *_ts field holds the time of one phase of the call. 0 means that phase was never
     * recorded, so a duration is only meaningful when both of its ends are non-zero.
     */
    public long call_start_ts = 0L;
    public long dns_end_ts = 0L;
    public long dns_start_ts = 0L;
    public long request_body_end_ts = 0L;
    public long request_body_start_ts = 0L;
    public long request_headers_end_ts = 0L;
    public long request_headers_start_ts = 0L;
    public long response_body_end_ts = 0L;
    public long response_body_start_ts = 0L;
    public long response_headers_end_ts = 0L;
    public long response_headers_start_ts = 0L;
    public long secure_connect_end_ts = 0L;
    public long secure_connect_start_ts = 0L;
    /**
     * connect_end_Ts keeps its capital T. toString prints the same spelling, so renaming the field
     * also changes the key in the log line.
     */
    public long connect_end_Ts = 0L;
    public long connect_start_ts = 0L;
    public long connect_fail_ts = 0L;
    public long request_fail_ts = 0L;
    public long response_fail_ts = 0L;
    public long callback_ts = 0L;
    /**
     * usequic starts false. pquic_errorcode starts at -1, which is its unset value.
     */
    public boolean usequic = false;
    public long process_alive = 0L;
    public int pquic_errorcode = -1;
    /**
     * Two open-ended maps, one with string values and one with long values. They print through
     * HashMap.toString, so their keys appear in hash order, not insertion order.
     */
    public HashMap<String, String> pass_through_fileds = new HashMap<String, String>();
    public HashMap<String, Long> pass_through_values = new HashMap<String, Long>();
    /**
     * code and error_msg start at -1 and the empty string until a result is stored.
     */
    public int code = -1;
    public String error_msg = "";
    public boolean has_dns_process = false;
    public String scheme = "";
    public String host = "";
    public String path = "";
    public boolean is_valid_report = false;
    public boolean is_backup_retry_request = false;
    /**
     * An AtomicBoolean rather than a plain flag, so callers on different threads can claim it
     * through compareAndSet and only one of them succeeds. toString prints its current value.
     */
    public AtomicBoolean has_callback_this_request = new AtomicBoolean(false);
    /**
     * backup_retry_start_ts stays 0 unless a backup retry starts.
     */
    public long backup_retry_start_ts = 0L;
    /**
     * The multi-active group holds two enable flags, a success flag, the host that was redirected
     * to and a start and end time. All of them start false, empty or 0.
     */
    public boolean isMultiActiveFuncEnable = false;
    public boolean isMultiActiveConfigEnable = false;
    public boolean isMultiActiveSuccess = false;
    public String multiActiveRedirectHost = "";
    public long multiActiveStartTime = 0;
    public long multiActiveEndTime = 0;


    @Override
    public String toString() {
        // Lists every field in declaration order. error_msg, scheme, host and path are wrapped in
        // single quotes, but multiActiveRedirectHost is not. A field that was set to null prints
        // as null.
        return new StringBuffer("FastWebDetailModel{").append("call_start_ts=").append(call_start_ts).append(", dns_end_ts=").append(dns_end_ts)
                .append(", dns_start_ts=").append(dns_start_ts).append(", request_body_end_ts=").append(request_body_end_ts).append(", request_body_start_ts=")
                .append(request_body_start_ts).append(", request_headers_end_ts=").append(request_headers_end_ts).append(", request_headers_start_ts=")
                .append(request_headers_start_ts).append(", response_body_end_ts=").append(response_body_end_ts).append(", response_body_start_ts=")
                .append(response_body_start_ts).append(", response_headers_end_ts=").append(response_headers_end_ts).append(", response_headers_start_ts=")
                .append(response_headers_start_ts).append(", secure_connect_end_ts=").append(secure_connect_end_ts).append(", secure_connect_start_ts=")
                .append(secure_connect_start_ts).append(", connect_end_Ts=").append(connect_end_Ts).append(", connect_start_ts=")
                .append(connect_start_ts).append(", connect_fail_ts=").append(connect_fail_ts).append(", request_fail_ts=").append(request_fail_ts)
                .append(", response_fail_ts=").append(response_fail_ts).append(", callback_ts=").append(callback_ts).append(", usequic=")
                .append(usequic).append(", process_alive=").append(process_alive).append(", pquic_errorcode=").append(pquic_errorcode).append(", pass_through_fileds=")
                .append(pass_through_fileds).append(", pass_through_values=").append(pass_through_values).append(", code=").append(code).append(", error_msg='")
                .append(error_msg).append('\'').append(", has_dns_process=").append(has_dns_process).append(", scheme='")
                .append(scheme).append('\'').append(", host='").append(host).append('\'')
                .append(", path='").append(path).append('\'').append(", is_valid_report=").append(is_valid_report).append(", is_backup_retry_request=")
                .append(is_backup_retry_request).append(", has_callback_this_request=").append(has_callback_this_request)
                .append(", backup_retry_start_ts=").append(backup_retry_start_ts)
                .append(", isMultiActiveFuncEnable=").append(isMultiActiveFuncEnable)
                .append(", isMultiActiveConfigEnable=").append(isMultiActiveConfigEnable)
                .append(", isMultiActiveSuccess=").append(isMultiActiveSuccess)
                .append(", multiActiveRedirectHost=").append(multiActiveRedirectHost)
                .append(", multiActiveStartTime=").append(multiActiveStartTime)
                .append(", multiActiveEndTime=").append(multiActiveEndTime)
                .append('}').toString();
    }
}
