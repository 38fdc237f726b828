package com.valdanor.pinduoduo.net_base.hera.model;

/**
 * How one API request went on the network: when it started (elapsed-realtime ms), whether it went
 * over the long link, when the long link sent it and got the answer, and the experiment model
 * the server chose.
 */
public class RequestDetailModel {
    public long requestStartTime;
    public boolean useLongLink;
    public long llSendTs;
    public long llRespTs;
    public boolean hasSend;
    public NetworkOptExpModel networkOptExpModel;
}
