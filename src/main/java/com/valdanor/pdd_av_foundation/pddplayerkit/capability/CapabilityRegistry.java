/*
 * Keeps capabilities both in a list ordered by PluginPriorityComparator and in a map keyed by
 * name. register updates both, get and contains read the map, and releaseAll empties both.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.capability;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.PluginPriorityComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapabilityRegistry implements CapabilityManager{
    protected List<PlayerCapability> capabilities = new ArrayList<>();
    protected Map<String, PlayerCapability> capabilitiesByName = new HashMap<>();
    @Override
    public void register(String capabilityName, PlayerCapability capability) {
        // A null or empty name is ignored silently. The list is re-sorted on every registration; a
        // repeated name replaces the map value while the list gains another element.
        if (!TextUtils.isEmpty(capabilityName)) {
            capabilities.add(capability);
            Collections.sort(capabilities, new PluginPriorityComparator());
            capabilitiesByName.put(capabilityName, capability);
        }
    }

    @Override
    public boolean contains(String capabilityName) {
        return capabilitiesByName.containsKey(capabilityName);
    }

    @Override
    public void releaseAll() {
        // Detaches in priority order before clearing both collections.
        for(PlayerCapability capability : capabilities) {
            capability.detach();
        }
        capabilities.clear();
        capabilitiesByName.clear();
    }

    @Override
    public PlayerCapability get(String capabilityName) {
        if (!TextUtils.isEmpty(capabilityName)) {
            return capabilitiesByName.get(capabilityName);
        }
        return null;
    }
}
