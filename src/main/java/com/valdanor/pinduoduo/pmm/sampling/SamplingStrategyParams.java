/*
 * JSON-bound strategy for one id: algorithm chooses random draws or salted hashing, and the other
 * three strings feed isSampledBySalt.
 */
package com.valdanor.pinduoduo.pmm.sampling;

import com.google.gson.annotations.SerializedName;

public class SamplingStrategyParams {
    @SerializedName(value = "algorithm")
    String algorithm;
    @SerializedName(value = "fixedSalt")
    String fixedSalt;
    @SerializedName(value = "identity")
    String identity;
    @SerializedName(value = "variableSalt")
    String variableSalt;
}
