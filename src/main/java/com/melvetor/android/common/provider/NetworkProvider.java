package com.melvetor.android.common.provider;

/**
 * What the app tells NetworkMonitor. NetworkMonitor falls back to false, or to a 20000 timeout,
 * until a provider is set.
 */
public interface NetworkProvider {

    /**
     * 是否连接上了网络
     *
     * @param isNetworkConnected 是否连接
     */
    void onNetworkStateChanged(boolean isNetworkConnected);

    boolean isDebugMode();

    boolean isUrlFiltered(String url);

    /**
     * 获取超时时间
     *
     * @return 返回超时时间
     */
    int getTimeout();

    /**
     * Telephony, permission and operator-name reads wait for the user's consent.
     */
    boolean isUserAgreed();
}
