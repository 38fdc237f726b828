/*
 * Matches a camera query (a scene key, an integer type and the device's brand and model) against
 * named rules. For each matching rule, it reads a JSON string from RemoteConfig under the rule's
 * name and merges the entries into option maps the caller supplies. An ExpRule matches when every
 * non-empty list it holds contains the query's value; a null or empty list accepts anything. Rules
 * are visited in insertion order, so when several matching rules set the same key, the rule added
 * later wins. Entries that read as integers go to the int map, and other non-empty values go to
 * the string map.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

public class ExpConfigTable {
    private static final String TAG = "CameraExpConfig";

    /**
     * Brand and model start as the current device's Build values; only key and type come from the
     * caller.
     */
    public static class ExpQuery {
        public String key;
        public int type;
        public String model;
        public String brand;

        public ExpQuery(String key, int type) {
            this.model = Build.MODEL;
            this.brand = Build.BRAND;
            this.key = key;
            this.type = type;
        }
    }

    public static class ExpRule {
        public List<String> keys;
        public List<Integer> types;
        public List<String> brands;
        public List<String> models;

        /**
         * The comparison is exact and case-sensitive. A null or empty keys list accepts any key,
         * including a null one, while a non-empty list rejects a null key.
         */
        private boolean matchesKey(ExpQuery query) {
            if (keys != null && !keys.isEmpty()){
                for (String k : keys){
                    if (k.equals(query.key)){
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        private boolean matchesType(ExpQuery query) {
            if (types != null && !types.isEmpty()){
                for (int t : types){
                    if (t == query.type){
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Both sides are lowercased before comparing, so a rule brand "ABC" matches a device brand
         * "abc". A null query brand fails only when the rule restricts brands.
         */
        private boolean matchesBrand(ExpQuery query) {
            if (brands != null && !brands.isEmpty()){
                if (query.brand == null){
                    return false;
                }
                for (String b : brands){
                    if (b.toLowerCase().equals(query.brand.toLowerCase())){
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Uses the same case-insensitive check as matchesBrand, applied to the models list.
         */
        private boolean matchesModel(ExpQuery query) {
            if (models != null && !models.isEmpty()){
                if (query.model == null){
                    return false;
                }
                for (String m : models){
                    if (m.toLowerCase().equals(query.model.toLowerCase())){
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * All four checks must pass, so a rule with every list empty matches any query.
         */
        public boolean matches(ExpQuery query) {
            return matchesKey(query) && matchesType(query) && matchesBrand(query) && matchesModel(query);
        }
    }

    /**
     * Created as a LinkedHashMap, which keeps the order in which rules were added for the loop in
     * applyRemoteConfig.
     */
    private HashMap<String, ExpRule> rules;

    public ExpConfigTable() {
        rules = new LinkedHashMap<>();
    }

    /**
     * Adding an existing name again replaces the rule but keeps its original place in the
     * iteration order.
     */
    public void addRule(String name, ExpRule rule) {
        rules.put(name, rule);
    }

    /**
     * A null name or null query never matches. A name with no stored rule counts as a match.
     */
    private boolean matchesRule(String ruleName, ExpQuery query) {
        if (ruleName == null || query == null){
            return false;
        }
        if (rules.containsKey(ruleName)){
            ExpRule rule = rules.get(ruleName);
            return rule.matches(query);
        }
        return true;
    }

    /**
     * The caller's maps are updated in place. Keys from matching rules overwrite existing entries,
     * and all other entries are left untouched.
     */
    public void applyRemoteConfig(ExpQuery query, HashMap<String, Integer> intOptions, HashMap<String, String> strOptions) {
        String jsonStr = "";
        try {
            for (String ruleName : rules.keySet()) {
                if (matchesRule(ruleName, query)){
                    String prefix = "[" + ruleName + "]";

                    // The empty default means a missing remote entry skips this rule instead of
                    // failing.
                    jsonStr = RemoteConfig.getInstance().getStringOr(ruleName, "");
                    if (TextUtils.isEmpty(jsonStr)) {
                        Logger2.info(TAG, prefix + "empty json");
                        continue;
                    }

                    // A parse failure here affects only the current rule; the loop continues with
                    // the next rule.
                    try {

                        JSONObject json = new JSONObject(jsonStr);
                        Iterator<String> it = json.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            if (TextUtils.isEmpty(key)) {
                                continue;
                            }
                            if (json.has(key)) {
                                // Integer.MIN_VALUE marks a value that is not an int, so a stored
                                // value equal to Integer.MIN_VALUE is treated as a string. optInt
                                // also converts numeric strings and drops fractions: "12" gives 12
                                // and 3.7 gives 3.
                                int val = json.optInt(key, Integer.MIN_VALUE);
                                if (val != Integer.MIN_VALUE) {
                                    intOptions.put(key, val);
                                    Logger2.info(TAG, prefix + key + ": " + val);
                                } else {
                                    // Values that are not numbers are stored in string form; for
                                    // example, JSON true becomes "true". Empty strings are only
                                    // logged.
                                    String str = json.optString(key);
                                    if (!TextUtils.isEmpty(str)) {
                                        strOptions.put(key, str);
                                        Logger2.info(TAG, prefix + key + ": " + str);
                                    } else {
                                        Logger2.info(TAG, prefix + key  + " : wrong opt");
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger2.info(TAG, prefix + "wrong json 2:" + jsonStr);
                    }
                }
            }
        } catch (Exception e) {
            // This outer catch covers the whole loop, so an exception outside the per-rule parse
            // stops the remaining rules.
            Logger2.info(TAG, "updateOptTableWithRemoteConfig error");
        }
    }
}
