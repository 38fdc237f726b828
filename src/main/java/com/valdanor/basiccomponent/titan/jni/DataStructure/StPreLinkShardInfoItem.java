package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * A host to link to ahead of use, with the shard it serves.
 */
public class StPreLinkShardInfoItem {
    public String host;
    public StShardInfo shardInfo;

    public StPreLinkShardInfoItem(String host, StShardInfo shardInfo) {
        this.host = host;
        this.shardInfo = shardInfo;
    }
}
