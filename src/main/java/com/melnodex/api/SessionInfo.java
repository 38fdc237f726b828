package com.melnodex.api;

/**
 * The signed-in session as stored in SessionStore, and the uid as text while signed in
 * (getUserId).
 */
public interface SessionInfo {

    long getUid();

    String getPddId();

    String getUserId();

    String getToken();

    String getAcid();

    String getUin();

    int getUserRole();

    boolean isLogin();

    String getInstallToken();
}
