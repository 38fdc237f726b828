package com.valdanor.basiccomponent.titan;

/**
 * Hears the state of the long link of one type.
 */
public interface ITitanMultiConnectStatusListener {
    void onConnectionChange(int type, int status, String extraInfo);
}
