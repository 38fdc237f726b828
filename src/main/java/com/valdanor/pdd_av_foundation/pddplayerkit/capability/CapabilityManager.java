/*
 * Contract for storing capabilities by name, looking them up, and detaching them all together.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.capability;

public interface CapabilityManager {

    void register(String capabilityName, PlayerCapability capability);

    boolean contains(String capabilityName);

    void releaseAll();

    PlayerCapability get(String capabilityName);
}
