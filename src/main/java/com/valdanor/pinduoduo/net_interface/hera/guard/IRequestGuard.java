package com.valdanor.pinduoduo.net_interface.hera.guard;

import java.util.List;
import java.util.Map;

/**
 * Looks at a request just before it is sent: its headers, URL and extra parameters.
 */
public interface IRequestGuard {
    void monitorBeforeSendRequest(Map<String, List<String>> headers, String url, Map<String, String> extraParams);
}
