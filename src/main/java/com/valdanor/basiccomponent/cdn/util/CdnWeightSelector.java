package com.valdanor.basiccomponent.cdn.util;

import java.util.List;
import java.util.Random;

/**
 * Picks one of several domains by their weights.
 */
public class CdnWeightSelector {
    private static final CdnWeightSelector INSTANCE = new CdnWeightSelector();
    private final Random random = new Random();

    public static CdnWeightSelector getInstance() {
        return INSTANCE;
    }

    /**
     * An index drawn with probability weight / sum of weights. When no weight is positive it is
     * a uniform index if randomWhenNoWeight, else -1; an empty list gives -1.
     */
    public int selectIndexByWeight(List<Integer> weights, boolean randomWhenNoWeight) {
        if (weights == null || weights.isEmpty()) {
            return -1;
        }
        int total = 0;
        for (Integer weight : weights) {
            if (weight != null && weight > 0) {
                total += weight;
            }
        }
        if (total <= 0) {
            return randomWhenNoWeight ? randomIndex(weights.size()) : -1;
        }
        int point = random.nextInt(total);
        for (int i = 0; i < weights.size(); i++) {
            Integer weight = weights.get(i);
            if (weight != null && weight > 0) {
                point -= weight;
                if (point < 0) {
                    return i;
                }
            }
        }
        return weights.size() - 1;
    }

    public int randomIndex(int size) {
        return size > 0 ? random.nextInt(size) : -1;
    }
}
