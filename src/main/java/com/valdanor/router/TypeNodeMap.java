package com.valdanor.router;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The route table: route name to target class name.
 */
public class TypeNodeMap extends HashMap<String, String> {

    public TypeNodeMap(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * The route names that lead to the same target as {@code url}, itself included; empty when
     * {@code url} is no route.
     */
    public List<String> getTypeNode(String url) {
        List<String> types = new ArrayList<>();
        String target = get(url);
        if (target != null) {
            for (Map.Entry<String, String> entry : entrySet()) {
                if (target.equals(entry.getValue())) {
                    types.add(entry.getKey());
                }
            }
        }
        return types;
    }
}
