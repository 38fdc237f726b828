package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.ArrayList;

/**
 * The shard a user's requests go to: a key (uid or pdd_id) and its value.
 */
public class StShardInfo {
    public String shardKey;
    public String shardValue;
    public String bizUnit;
    public ArrayList<String> preLoadBizList;

    public StShardInfo(String shardKey, String shardValue, String bizUnit, ArrayList<String> preLoadBizList) {
        this.shardKey = shardKey;
        this.shardValue = shardValue;
        this.bizUnit = bizUnit;
        this.preLoadBizList = preLoadBizList;
    }

    @Override
    public String toString() {
        return "StShardInfo{shardKey=" + shardKey + ", shardValue=" + shardValue + ", bizUnit=" + bizUnit + '}';
    }
}
