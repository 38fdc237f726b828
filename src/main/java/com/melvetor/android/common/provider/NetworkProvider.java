package com.melvetor.android.common.provider;

/**
 * NetworkMonitor falls back to false, or to a 20000 timeout, until a provider is set.
 */
public interface NetworkProvider {

    boolean isNetworkAvailable();

    /**
     * 获取超时时间
     *
     * @return 返回超时时间
     */
    int getTimeout();

    boolean hasPermission(String permission);

    boolean isOperatorNameEnabled();

    /**
     * 是否连接上了网络
     *
     * @param connect 是否连接
     */
    void setConnected(boolean connect);
}
