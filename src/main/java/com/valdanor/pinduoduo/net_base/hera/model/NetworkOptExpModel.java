/*
 * Holds experiment flags parsed from a JSON config with Gson, turns them back into JSON, and
 * exposes them as string values for reporting.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.valdanor.logger.Logger2;

import java.util.HashMap;

public class NetworkOptExpModel {
    private static final transient String TAG = "NetworkOptExpModel";
    private static transient Gson gson = new Gson();

    @SerializedName("f_exp_sl_add_extra_common_header")
    public boolean f_exp_sl_add_extra_common_header = true;
    public boolean isWebMultiActive = false;

    public static String toJsonStr(NetworkOptExpModel networkOptExpModel) {
        return gson.toJson(networkOptExpModel);
    }

    /**
     * Returns a default instance for a null or empty string, for a parse error (which is logged),
     * or for JSON that parses to null. Because Gson can use the implicit no-arg constructor,
     * fields absent from the JSON keep their initial values.
     */
    public static NetworkOptExpModel toNetworkOptExpModel(String configStr) {
        if (!TextUtils.isEmpty(configStr)) {
            try {
                NetworkOptExpModel json = gson.fromJson(configStr, NetworkOptExpModel.class);
                if (json != null) {
                    return json;
                }
            } catch (Throwable e) {
                Logger2.error(TAG, "toNetworkOptExpModel e:%s", e.getMessage());
            }
        }
        return new NetworkOptExpModel();
    }

    public Pair<HashMap<String, String>, HashMap<String, Long>> getReportData() {
        // Only the first map is filled, with the flag as "1" or "0"; the Long map is returned
        // empty.
        Pair<HashMap<String, String>, HashMap<String, Long>> dataPair = new Pair<>(new HashMap(), new HashMap());
        dataPair.first.put("f_exp_sl_add_extra_common_header", this.f_exp_sl_add_extra_common_header ? "1" : "0");
        return dataPair;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("NetworkOptExpModel{");
        sb.append("f_exp_sl_add_extra_common_header=");
        sb.append(this.f_exp_sl_add_extra_common_header);
        sb.append('}');
        return sb.toString();
    }
}
