/*
 * Holds the inputs of a fetch call, the components to update and a map of virtual versions, which
 * DefaultVitaClient puts into the request body as they are.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FetchReq {

    private List<UpdateComp> components = new ArrayList<>();
    private Map<String, String> virtualVersions = new HashMap<>();

    public List<UpdateComp> getComponents() {
        return components;
    }

    public void setComponents(List<UpdateComp> components) {
        this.components = components;
    }

    public void setVirtualVersions(Map<String, String> virtualVersions) {
        this.virtualVersions = virtualVersions;
    }

    public Map<String, String> getVirtualVersions() {
        return virtualVersions;
    }

    /**
     * Builds a fresh list of each component's name in list order, keeping duplicates; it throws if
     * components was set to null.
     */
    public List<String> getComponentKeys() {
        List<String> keys = new ArrayList<>();
        for (UpdateComp u : components) {
            keys.add(u.name);
        }
        return keys;
    }

    @Override
    public String toString() {
        return "FetchReq{" +
                "components=" + components +
                ", virtualVersions=" + virtualVersions +
                '}';
    }
}
