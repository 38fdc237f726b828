/*
 * Holds one component version's access record: its id and version, a running access count, and a
 * list of recent access times capped at HISTORY_SIZE entries.
 */
package com.valdanor.pinduoduo.arch.vita.database.access;

import com.valdanor.logger.Logger2;

import java.util.ArrayList;
import java.util.List;

public class VitaAccessInfo {

    private static final String TAG = "VitaAccessInfo";
    private static final long HISTORY_SIZE = 20L;

    public String compId;

    public String version;

    public long accessCount = 0;

    public List<String> accessHistory = new ArrayList<>();

    public VitaAccessInfo(
            String compId,
            String version,
            long accessCount,
            List<String> accessHistory
    ) {
        this.compId = compId;
        this.version = version;
        this.accessCount = accessCount;
        // The given list is stored as is and not copied; recordAccess adds to it, so it must be
        // mutable.
        this.accessHistory = accessHistory;
    }

    /**
     * Starts a new record with count 0 and an empty, mutable history.
     */
    public VitaAccessInfo(String compId, String version) {
        this(compId, version, 0L, new ArrayList<>());
    }

    public void recordAccess() {
        Logger2.info(TAG, "record access, compId : %s, version : %s", compId, version);
        accessCount++;
        long l = System.currentTimeMillis();
        // Each access appends System.currentTimeMillis as a decimal string, then removes the
        // oldest entries from the front until at most 20 remain; a 21st access drops the first
        // time, while accessCount keeps counting past 20.
        accessHistory.add(String.valueOf(l));
        while (accessHistory.size() > HISTORY_SIZE) {
            accessHistory.remove(0);
        }
    }

    @Override
    public String toString() {
        return "VitaAccessInfo{" +
                "compId='" + compId + '\'' +
                ", version='" + version + '\'' +
                ", accessCount=" + accessCount +
                ", accessHistory=" + accessHistory +
                '}';
    }
}
