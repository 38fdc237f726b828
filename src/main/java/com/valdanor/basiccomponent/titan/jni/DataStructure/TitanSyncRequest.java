package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * A multicast sync answer handed back to the native core.
 */
public class TitanSyncRequest {
    public int statusCode;
    public byte[] body;
}
