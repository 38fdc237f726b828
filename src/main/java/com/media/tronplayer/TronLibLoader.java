package com.media.tronplayer;

/**
 * Loads one of the player's native libraries by name.
 */
public interface TronLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
