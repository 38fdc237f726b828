package com.valdanor.basiccomponent.titan;

/**
 * Hears the state of the main long link (4: connected) and its local socket once connected.
 */
public interface ConnectionStatusChangeListener {
    void onConnectionChanged(int status);

    void onLocalSocketChanged(String localIp, int localPort);
}
