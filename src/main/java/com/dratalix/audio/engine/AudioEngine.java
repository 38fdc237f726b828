/*
 * Engine type with a nested listener that receives an event code and one integer argument along
 * with the engine that raised it.
 */
package com.dratalix.audio.engine;

public interface AudioEngine {

    interface AudioEngineListener {
        void onEngineEvent(AudioEngine audioEngine, int outWhat, int outArg1);
    }
}
