package com.melnodex.api;

import android.app.Application;

import java.util.Map;

/**
 * The app and process details: the WebView and full user agents, the user agent's version suffix,
 * the info dump, report headers, main process, launch extras, start time and TBS version.
 */
public interface AppInfoProvider {

    Application getApplication();

    String getWebViewUserAgent();

    String getUserAgent();

    String getVersionString();

    String getUserInfo();

    Map<String, String> getHeaders();

    boolean isMainProcess();

    Map<String, String> getExtras();

    void setStartTime(long time);

    int getTbsVersion();
}
