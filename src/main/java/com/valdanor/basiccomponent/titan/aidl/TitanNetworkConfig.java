package com.valdanor.basiccomponent.titan.aidl;

import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

/**
 * What the long link is set up with: its hosts, the resolver's setup, the hosts whose APIs may go
 * over it, the multicast sync URL, the app id and the heartbeat intervals.
 */
public class TitanNetworkConfig {
    public HostNetConfig[] hostNetConfigs;
    public StNovaSetupConfig stNovaSetupConfig;
    public String[] longLinkEnableHosts;
    public String multicastHttpSyncUrl;
    public HashMap<Integer, StHeartbeatConfig> heartbeatIntervaleMaps;
    private final int appId;

    public TitanNetworkConfig(HostNetConfig[] hostNetConfigs, StNovaSetupConfig stNovaSetupConfig, String[] longLinkEnableHosts,
                              String multicastHttpSyncUrl, int appId, HeartBeatConfig heartBeatConfig) {
        this.hostNetConfigs = hostNetConfigs;
        this.stNovaSetupConfig = stNovaSetupConfig;
        this.longLinkEnableHosts = longLinkEnableHosts;
        this.multicastHttpSyncUrl = multicastHttpSyncUrl;
        this.appId = appId;
        this.heartbeatIntervaleMaps = heartBeatConfig != null ? heartBeatConfig.intervalMaps : null;
    }

    public int getAppId() {
        return appId;
    }

    /**
     * A config without any long-link host cannot start the link.
     */
    public boolean checkIsNull() {
        return hostNetConfigs == null || hostNetConfigs.length == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TitanNetworkConfig)) return false;
        TitanNetworkConfig that = (TitanNetworkConfig) o;
        return appId == that.appId && Arrays.equals(hostNetConfigs, that.hostNetConfigs)
                && Arrays.equals(longLinkEnableHosts, that.longLinkEnableHosts)
                && Objects.equals(multicastHttpSyncUrl, that.multicastHttpSyncUrl)
                && Objects.equals(heartbeatIntervaleMaps, that.heartbeatIntervaleMaps);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, Arrays.hashCode(hostNetConfigs), multicastHttpSyncUrl);
    }

    @Override
    public String toString() {
        return "TitanNetworkConfig{hostNetConfigs=" + Arrays.toString(hostNetConfigs) + ", stNovaSetupConfig=" + stNovaSetupConfig
                + ", longLinkEnableHosts=" + Arrays.toString(longLinkEnableHosts) + ", appId=" + appId + '}';
    }
}
