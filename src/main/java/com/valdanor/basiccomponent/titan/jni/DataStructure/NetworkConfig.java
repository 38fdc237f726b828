package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * The long-link hosts handed to the native core.
 */
public class NetworkConfig {
    public HostNetConfig[] hostNetConfigs;

    public NetworkConfig(HostNetConfig[] hostNetConfigs) {
        this.hostNetConfigs = hostNetConfigs;
    }
}
