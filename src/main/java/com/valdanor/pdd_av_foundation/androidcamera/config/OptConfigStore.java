/*
 * Stores option nodes grouped by a condition string. For a query, it copies the options of each
 * node whose condition and brand or model lists fit into the caller's int and string maps.
 * applyConfig walks a fixed two-level tree of condition strings, trying the wildcard before the
 * query's own value at each level, so more specific conditions are applied later and win on shared
 * keys. Queries with an empty key, brand or model, or with a type other than 1 or 2, are rejected
 * before any lookup.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.valdanor.logger.Logger2;

public class OptConfigStore {
    private static final String COLUMN_KEY_OPEN_ALL = "*";
    private static final String TAG = "CameraOptConfig";

    /**
     * Maps each condition string to its nodes in insertion order. Nodes under one condition are
     * applied in that order, so later nodes overwrite earlier ones on shared keys.
     */
    private Map<String, ArrayList<OptConfigNode>> nodesByCondition;

    public OptConfigStore() {
        nodesByCondition = new HashMap<>();
    }

    /**
     * Nodes with an empty condition are dropped, since a valid query never produces an empty
     * condition. The node is kept by reference, so changes made to it after adding affect later
     * applies.
     */
    public void addNode(OptConfigNode node) {
        if (node == null || TextUtils.isEmpty(node.condition)) {
            return;
        }

        String key = node.condition;
        ArrayList<OptConfigNode> list;
        if (nodesByCondition.containsKey(key)) {
            list = nodesByCondition.get(key);
        } else {
            list = new ArrayList<>();
        }
        list.add(node);
        nodesByCondition.put(key, list);

        logNode(node, false);
    }

    public void applyConfig(ExpConfigTable.ExpQuery query, HashMap<String, Integer> intOptions, HashMap<String, String> strOptions) {
        if (!isValidQuery(query)) {
            Logger2.info(TAG, "verifyExpRequestNode fail");
            return;
        }

        // For key "scan" and type 2, nodes are applied under "*", "*|*", "*|2", "scan", "scan|*"
        // and "scan|2", in that order.
        collectByLevel("", 1, query, intOptions, strOptions);
    }

    // Conditions are built level by level: "<key>" at level 1, then "<key>|<type>" at level 2,
    // where "*" matches any value at that level.
    private void collectByLevel(String condition, int level, ExpConfigTable.ExpQuery query, HashMap<String, Integer> intOptions, HashMap<String, String> strOptions) {
        ArrayList<String> candidates = null;
        switch (level) {
            case 1:
                candidates = new ArrayList<>(Arrays.asList(COLUMN_KEY_OPEN_ALL, query.key));
                break;

            case 2:
                candidates = new ArrayList<>(Arrays.asList(condition + COLUMN_KEY_OPEN_ALL, condition +query.type));
                break;
        }
        // Levels above 2 produce no candidates, which ends the recursion.
        if (candidates != null){
            for (String newCondition : candidates){
                applyNodes(newCondition, query, intOptions, strOptions);
                collectByLevel(newCondition + "|", level + 1, query, intOptions, strOptions);
            }
        }
    }

    /**
     * Nodes that fail the brand or model filter are skipped. Matching nodes write into separate
     * string and int maps, so the order of the two putAll calls does not affect results.
     */
    private void applyNodes(String key, ExpConfigTable.ExpQuery query, HashMap<String, Integer> intOptions, HashMap<String, String> strOptions) {
        if (nodesByCondition.containsKey(key)) {
            ArrayList<OptConfigNode> list = nodesByCondition.get(key);
            for (int i = 0; i < list.size(); ++i) {
                if(matchesNode(query, list.get(i))) {
                    strOptions.putAll(list.get(i).stringOpts);
                    intOptions.putAll(list.get(i).intOpts);
                    logNode(list.get(i), true);
                }
            }
        }
    }

    /**
     * Brand and model must be non-empty because matchesNode lowercases them without a null check.
     */
    private Boolean isValidQuery(ExpConfigTable.ExpQuery query) {
        if (query != null && !TextUtils.isEmpty(query.key) && (query.type == 1 || query.type == 2) && !TextUtils.isEmpty(query.brand) && !TextUtils.isEmpty(query.model)){
            return true;
        }
        return false;
    }

    /**
     * Only the query side is lowercased, so node lists must hold lowercase entries. For example,
     * Build.MODEL "ABC" matches a node entry "abc" but never "ABC". Null or empty lists put no
     * limit on that field.
     */
    private boolean matchesNode(ExpConfigTable.ExpQuery query, OptConfigNode node) {
        if (node.brands != null && !node.brands.isEmpty()) {
            if (!node.brands.contains(query.brand.toLowerCase())){
                return false;
            }
        }
        if (node.models != null && !node.models.isEmpty()) {
            if (!node.models.contains(query.model.toLowerCase())){
                return false;
            }
        }
        return true;
    }

    /**
     * The prefix shows the call site: true marks a node applied to a query, and false marks a node
     * being inserted.
     */
    private void logNode(OptConfigNode node, boolean fromDynamicCfg) {
        String prefix = fromDynamicCfg ? "[MatchConfig]" : "[InsertConfig]";
        Logger2.info(TAG, prefix + "=======================");
        Logger2.info(TAG, prefix + "conditions: " + node.condition);
        if (node.brands != null) {
            Logger2.info(TAG, prefix + "brand: " + node.brands);
        }
        if (node.models != null) {
            Logger2.info(TAG, prefix + "model: " + node.models);
        }
        Logger2.info(TAG, prefix + "--------");
        for (String key: node.stringOpts.keySet()) {
            Logger2.info(TAG, prefix + key + " : " + node.stringOpts.get(key));
        }
        for (String key: node.intOpts.keySet()) {
            Logger2.info(TAG, prefix + key + " : " + node.intOpts.get(key));
        }
    }

    /**
     * The condition defaults to empty, which addNode rejects, so callers must set it before adding
     * the node.
     */
    public static class OptConfigNode {
        public ArrayList<String> brands;
        public ArrayList<String> models;
        public Map<String, String> stringOpts;
        public Map<String, Integer> intOpts;
        public String condition;

        public OptConfigNode() {
            this.stringOpts = new HashMap<>();
            this.intOpts = new HashMap<>();
            this.condition = "";
        }
    }
}
