/*
 * Holds a parsed LAS manifest, made of a version string and its adaptation sets, with each field
 * bound to its JSON key through Gson annotations.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol.las;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LasMPDEntity {

    @SerializedName("version")
    private String version;

    @SerializedName("adaptationSet")
    private List<LasAdaptationSet> adaptationSet;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<LasAdaptationSet> getAdaptationSet() {
        return adaptationSet;
    }

    /**
     * Returns null both when the list is null and when it is empty, so callers must null-check the
     * result.
     */
    public LasAdaptationSet getFirstAdaptationSet() {
        if (adaptationSet != null && adaptationSet.size() > 0) {
            return adaptationSet.get(0);
        }
        return null;
    }

    public void setAdaptationSet(List<LasAdaptationSet> adaptationSet) {
        this.adaptationSet = adaptationSet;
    }
}
