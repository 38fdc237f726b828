/*
 * Carries network experiment flags, converts them to and from JSON through one shared Gson
 * instance, and exposes them as report tags. Parsing never returns null: blank input, malformed
 * JSON or any thrown error falls back to a default model whose header flag is true.
 */
package com.valdanor.pinduoduo.network_exp;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.valdanor.logger.Logger2;

import java.util.HashMap;

public class NetworkOptExpModel {
    private static final transient String TAG = "NetworkOptExpModel";
    /**
     * Static fields are left out by Gson, so this instance never appears in serialized output.
     */
    private static transient Gson gson = new Gson();

    @SerializedName("f_exp_sl_add_extra_common_header")
    public boolean f_exp_sl_add_extra_common_header = true;
    /**
     * With no annotation, Gson uses the field name as its JSON key. The field is left out of
     * getReportData and toString.
     */
    public boolean isWebMultiActive = false;

    public static String toJsonStr(NetworkOptExpModel model) {
        return gson.toJson(model);
    }

    public static NetworkOptExpModel toNetworkOptExpModel(String jsonStr) {
        NetworkOptExpModel expModel = null;
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                expModel = gson.fromJson(jsonStr, NetworkOptExpModel.class);
            }
        } catch (Throwable th) {
            // Only the message is logged, and control continues to the default fallback.
            Logger2.e(TAG, "toNetworkOptExpModel e:%s", th.getMessage());
        }
        // This covers blank input, a parse failure, and a literal JSON null, which Gson maps to
        // null.
        if (expModel == null) {
            expModel = new NetworkOptExpModel();
        }
        return expModel;
    }

    /**
     * Only the string map gets an entry, holding the flag as "1" or "0". The long map is returned
     * empty.
     */
    public Pair<HashMap<String, String>, HashMap<String, Long>> getReportData() {
        Pair<HashMap<String, String>, HashMap<String, Long>> pair = new Pair<>(new HashMap<>(), new HashMap<>());
        pair.first.put("f_exp_sl_add_extra_common_header", f_exp_sl_add_extra_common_header ? "1" : "0");
        return pair;
    }

    @Override
    public String toString() {
        return "NetworkOptExpModel{" +
            "f_exp_sl_add_extra_common_header=" + f_exp_sl_add_extra_common_header +
            '}';
    }
}
