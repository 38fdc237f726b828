/*
 * Holds one snapshot of component metadata keyed by component id, together with the abandon list,
 * last pull time and user sequence, and answers lookups over it. The constructor copies the given
 * list and map into new containers. The getters for the list and the map return those containers
 * themselves, so callers can change the model's state through them.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetaInfoModel {
    private static final String TAG = "Vita.PullPush.MetaInfoModel";
    private List<String> abandonList;
    private Map<String, V3RespCompInfo> compIdCompInfoMap;
    private long lastPullTime;
    private long userSeq;

    /**
     * Throws NullPointerException for a null list or map, because the copying constructors need a
     * source.
     */
    public MetaInfoModel(List<String> abandonList, Map<String, V3RespCompInfo> compIdCompInfoMap, long lastPullTime, long userSeq) {
        this.abandonList = new ArrayList<>(abandonList);
        this.compIdCompInfoMap = new HashMap<>(compIdCompInfoMap);
        this.lastPullTime = lastPullTime;
        this.userSeq = userSeq;
    }

    public List<String> getAbandonList() {
        return abandonList;
    }

    public List<V3RespCompInfo> getAutoUpgradeList() {
        List<V3RespCompInfo> list = new ArrayList<>();
        for (V3RespCompInfo compInfo : compIdCompInfoMap.values()) {
            if (compInfo.autoUpgrade) {
                list.add(compInfo);
            }
        }
        return list;
    }

    /**
     * Returns matches in the order of compList. Names with no entry are logged and skipped, and
     * entries whose isValid is false are dropped without a log.
     */
    public List<V3RespCompInfo> getCompList(List<UpdateComp> compList) {
        List<V3RespCompInfo> list = new ArrayList<>();
        for (UpdateComp updateComp : compList) {
            V3RespCompInfo compInfo = compIdCompInfoMap.get(updateComp.name);
            if (compInfo == null) {
                Logger2.info(TAG, "can not found comp : %s", updateComp.name);
                continue;
            }
            if (compInfo.isValid()) {
                list.add(compInfo);
            }
        }
        return list;
    }

    public List<V3RespCompInfo> getAllCompList() {
        return new ArrayList<>(compIdCompInfoMap.values());
    }

    public long getLastPullTime() {
        return lastPullTime;
    }

    public long getUserSeq() {
        return userSeq;
    }

    public Map<String, V3RespCompInfo> getCompIdCompInfoMap() {
        return compIdCompInfoMap;
    }
}
