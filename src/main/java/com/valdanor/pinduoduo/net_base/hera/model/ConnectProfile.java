/*
 * Holds connection details as public fields plus a string map of extra information, and produces
 * independent copies through copy and clone.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

import java.util.HashMap;
import java.util.Map;

public class ConnectProfile implements Cloneable {
    public String cip;
    public String code;
    /**
     * Initialized before any constructor body runs, so addExtInfo normally finds a map to fill; it
     * is public, so callers may replace it or set it to null.
     */
    public Map<String, String> extInfo = new HashMap();
    public String host;
    public String ipType;
    public boolean foreground;
    public boolean realConn = false;
    public String vip;
    public String proxyType;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public ConnectProfile() {
    }

    public ConnectProfile(String cip, String vip, String ipType, String host, String proxyType, boolean foreground, String code, Map<String, String> extInfo, boolean realConn) {
        this.cip = cip;
        this.vip = vip;
        this.ipType = ipType;
        this.host = host;
        this.proxyType = proxyType;
        this.foreground = foreground;
        this.code = code;
        addExtInfo(extInfo);
        this.realConn = realConn;
    }

    /**
     * The constructor copies the extInfo entries into the new instance's own map, so later changes
     * to one profile's map do not show in the other.
     */
    public ConnectProfile copy() {
        return new ConnectProfile(this.cip, this.vip, this.ipType, this.host, this.proxyType, this.foreground, this.code, this.extInfo, this.realConn);
    }

    /**
     * Merges into the existing map rather than assigning it; a null argument or a null field
     * leaves the map unchanged.
     */
    private void addExtInfo(Map<String, String> extraInfo) {
        if (extraInfo != null) {
            Map<String, String> map = this.extInfo;
            if (map != null) {
                map.putAll(extraInfo);
            }
        }
    }

    @Override
    public String toString() {
        return "ConnectProfile{cip='" + this.cip + "', vip='" + this.vip + "', ipType='" + this.ipType + "', host='" + this.host + "', proxyType='" + this.proxyType + "', foreground=" + this.foreground + ", code='" + this.code + "', extInfo=" + this.extInfo + ", realConn=" + this.realConn + '}';
    }
}
