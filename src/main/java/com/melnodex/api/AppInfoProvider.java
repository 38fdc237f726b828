package com.melnodex.api;

import android.app.Application;

import java.util.Map;

/**
 * The app and process details: WebView user agent (getHost), full user agent (getToken), its
 * version suffix (getSecretKey), the info dump (getProcessName), report headers, main process
 * (isDebuggable), launch extras, start time (setPollInterval) and TBS version (getRetryCount).
 */
public interface AppInfoProvider {

    Application getApplication();

    String getHost();

    String getToken();

    String getSecretKey();

    String getProcessName();

    Map<String, String> getHeaders();

    boolean isDebuggable();

    Map<String, String> getExtras();

    void setPollInterval(long time);

    int getRetryCount();
}
