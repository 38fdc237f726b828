/*
 * Gson model of an experiment snapshot: a version number plus two nested string maps, one read
 * from kvs and one from encrypted_kvs.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class AbExpSnapshot implements Serializable {
    @SerializedName("exp_ver")
    public long expVersion;

    @SerializedName("kvs")
    public Map<String, Map<String, String>> kvs;

    @SerializedName("encrypted_kvs")
    public Map<String, Map<String, String>> encryptedKvs;
}
