package com.tencent.mars.stn;

/*
 * Stand-in for mars' StnLogic (not served by Maven Central): the entry points of mars' native
 * network core. Its library is not loaded here, so every call ends in UnsatisfiedLinkError, which
 * StnLogicWrapper catches and logs.
 */
public class StnLogic {
    public static native void setLonglinkSvrAddr(String host, int[] ports, String debugIP);

    public static native void setShortlinkSvrAddr(int port, String debugIP);

    public static native void makesureLongLinkConnected();
}
