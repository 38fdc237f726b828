package com.dratalix.audio.audioenginesdk;

/**
 * Loads one of the audio engine's native libraries by name.
 */
public interface IAudioEngineSoLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
