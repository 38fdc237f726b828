/*
 * Holds one preheat entry read by Gson, pairing a domain with a map of preheat domains to integer
 * weights that initDomainAndWeight flattens into two parallel lists; those lists stay empty until
 * that method runs.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CdnFirm {

    @SerializedName("domain")
    private String domain;

    @SerializedName("preheat_domains")
    private Map<String, Integer> preheatDomainWeightMap;

    private final List<String> cdnFirmDomainList = new ArrayList<>();

    private final List<Integer> cdnFirmWeightList = new ArrayList<>();

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Map<String, Integer> getPreheatDomainWeightMap() {
        return preheatDomainWeightMap;
    }

    public void setPreheatDomainWeightMap(Map<String, Integer> preheatDomainWeightMap) {
        this.preheatDomainWeightMap = preheatDomainWeightMap;
    }

    public List<String> getCdnFirmDomainList() {
        return cdnFirmDomainList;
    }

    public List<Integer> getCdnFirmWeightList() {
        return cdnFirmWeightList;
    }

    /**
     * Locks on this instance so two callers cannot both fill the lists. Entries with a null key or
     * weight are dropped, keeping index i of the domain list matched with index i of the weight
     * list, so {x=5, y=0} gives [x, y] and [5, 0] in map iteration order. Non-empty lists make
     * later calls return at once.
     */
    public void initDomainAndWeight() {
        synchronized (this) {
            if (cdnFirmDomainList.size() > 0 && cdnFirmWeightList.size() > 0) {
                return;
            }
            if (preheatDomainWeightMap != null && preheatDomainWeightMap.size() > 0) {
                for (Map.Entry<String, Integer> entry : preheatDomainWeightMap.entrySet()) {
                    String domain = entry.getKey();
                    Integer weight = entry.getValue();
                    if (domain != null && weight != null) {
                        cdnFirmDomainList.add(domain);
                        cdnFirmWeightList.add(weight);
                    }
                }
            }
        }
    }
}
