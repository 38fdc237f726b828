/*
 * Keeps a private IRequestGuard whose monitorBeforeSendRequest ignores the headers, URL and extra
 * parameters it receives.
 */
package com.valdanor.pinduoduo.net_interface.hera.guard;

import java.util.List;
import java.util.Map;

public class RequestGuards {

  private static IRequestGuard noOpGuard = new IRequestGuard() {
    @Override
    public void monitorBeforeSendRequest(Map<String, List<String>> headers, String url, Map<String, String> extraParams) {

    }
  };

}
