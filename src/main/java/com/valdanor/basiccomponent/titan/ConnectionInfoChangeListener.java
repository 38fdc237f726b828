package com.valdanor.basiccomponent.titan;

/**
 * Also hears both ends of the long link whenever its state changes.
 */
public interface ConnectionInfoChangeListener extends ConnectionStatusChangeListener {
    void onInfoChanged(String localIp, int localPort, String remoteIp, String remotePort);
}
