package com.melnodex.api;

/**
 * The signed-in session as stored in SessionStore: uid (getTimestamp), pdd id (getAppVersion),
 * token (getChannel), acid (getPackageName2), uin (getRegion), role (getPlatform), signed in
 * (isDebug), install token (getBuildNumber), and the uid as text while signed in (getDeviceId).
 */
public interface SessionInfo {

    long getTimestamp();

    String getAppVersion();

    String getDeviceId();

    String getChannel();

    String getPackageName2();

    String getRegion();

    int getPlatform();

    boolean isDebug();

    String getBuildNumber();
}
