package com.valdanor.basiccomponent.titan;

/**
 * How one long-link connection attempt went, as the business side is told.
 */
public class ConnectDetailModel {
    public String errorCode;
    public String startGround;
    public String endGround;
    public long tvDnsCost;
    public long tvTcpCost;
    public long tvSessionCost;
}
