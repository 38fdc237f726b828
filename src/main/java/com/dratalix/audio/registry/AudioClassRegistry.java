package com.dratalix.audio.registry;

/**
 * Implementation classes the audio engine registers at run time.
 */
public class AudioClassRegistry {
    public static Class<?> soundPoolClass;
}
