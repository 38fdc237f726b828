package com.valdanor.basiccomponent.titan.internal;

/**
 * The last known state and ends of the main long link in this process.
 */
public class TitanClientCacheInfo {
    /**
     * Long-link status of a connected link whose session is established.
     */
    private static final int STATUS_CONNECTED = 4;
    private static final TitanClientCacheInfo INSTANCE = new TitanClientCacheInfo();

    private volatile int connectStatus = -1;
    private volatile String longlinkLocalIp = "";
    private volatile String longlinkLocalPort = "-1";
    private volatile String longLinkRemoteIp = "";
    private volatile String longLinkRemotePort = "";

    public static TitanClientCacheInfo getInstance() {
        return INSTANCE;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }

    /**
     * Whether the session on the host's link is up; this cache follows the main link only.
     */
    public boolean isSessionDone(String host) {
        return connectStatus == STATUS_CONNECTED;
    }

    public String getlonglinkLocalIp() {
        return longlinkLocalIp;
    }

    public void setlonglinkLocalIp(String longlinkLocalIp) {
        this.longlinkLocalIp = longlinkLocalIp;
    }

    public String getlonglinkLocalPort() {
        return longlinkLocalPort;
    }

    public void setlonglinkLocalPort(String longlinkLocalPort) {
        this.longlinkLocalPort = longlinkLocalPort;
    }

    public String getLongLinkRemoteIp() {
        return longLinkRemoteIp;
    }

    public void setLongLinkRemoteIp(String longLinkRemoteIp) {
        this.longLinkRemoteIp = longLinkRemoteIp;
    }

    public String getLongLinkRemotePort() {
        return longLinkRemotePort;
    }

    public void setLongLinkRemotePort(String longLinkRemotePort) {
        this.longLinkRemotePort = longLinkRemotePort;
    }
}
