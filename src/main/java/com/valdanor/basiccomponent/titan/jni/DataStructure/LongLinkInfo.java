package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * The two ends of a long-link connection.
 */
public class LongLinkInfo {
    public String localIP;
    public String localPort;
    public String remoteIP;
    public String remotePort;

    @Override
    public String toString() {
        return "LongLinkInfo{local=" + localIP + ":" + localPort + ", remote=" + remoteIP + ":" + remotePort + '}';
    }
}
