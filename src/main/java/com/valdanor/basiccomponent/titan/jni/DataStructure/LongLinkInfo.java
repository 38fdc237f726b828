package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * The two ends of a long-link connection.
 */
public class LongLinkInfo {
    public String localIP;
    public int localPort;
    public String remoteIP;
    public int remotePort;

    @Override
    public String toString() {
        return "LongLinkInfo{local=" + localIP + ":" + localPort + ", remote=" + remoteIP + ":" + remotePort + '}';
    }
}
