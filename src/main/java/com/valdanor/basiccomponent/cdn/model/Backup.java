/*
 * Holds one backup-domain entry read by Gson and turns its domain-to-weight map into two parallel
 * lists via initDomainAndWeight, which must run before the list getters return anything.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Description: 备域服务下发格式
 */
public class Backup {

    @SerializedName("domain")
    private String domain;

    @SerializedName("backup_domains")
    private Map<String, Integer> backupDomainWeightMap;

    private final List<String> backupDomainList = new ArrayList<>();

    private final List<Integer> backupWeightList = new ArrayList<>();

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Map<String, Integer> getBackupDomainWeightMap() {
        return backupDomainWeightMap;
    }

    public void setBackupDomainWeightMap(Map<String, Integer> backupDomainWeightMap) {
        this.backupDomainWeightMap = backupDomainWeightMap;
    }

    public List<String> getBackupDomainList() {
        return backupDomainList;
    }

    public List<Integer> getBackupWeightList() {
        return backupWeightList;
    }

    /**
     * Copies entries in the map's iteration order, skipping any with a null key or value so the
     * two lists stay the same length; for {a=3, b=1} it yields [a, b] and [3, 1]. Once both lists
     * are filled later calls return at once, but a null or empty map leaves them empty so a later
     * call tries again.
     */
    public void initDomainAndWeight() {
        synchronized (this) {
            if (backupDomainList.size() > 0 && backupWeightList.size() > 0) {
                return;
            }
            if (backupDomainWeightMap != null && backupDomainWeightMap.size() > 0) {
                for (Map.Entry<String, Integer> entry : backupDomainWeightMap.entrySet()) {
                    String domain = entry.getKey();
                    Integer weight = entry.getValue();
                    if (domain != null && weight != null) {
                        backupDomainList.add(domain);
                        backupWeightList.add(weight);
                    }
                }
            }
        }

    }
}
