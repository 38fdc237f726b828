/*
 * Keeps process-wide running minimum, maximum, sum and count of the elapsed-time costs passed to
 * record.
 */
package com.melvetor.android.common.netinfo;

public class CostStats {
    private static long minCost;
    private static long maxCost;
    private static long totalCost;
    private static long count;

    static void record(long cost) {
        minCost = Math.min(cost, minCost);
        maxCost = Math.max(cost, maxCost);
        totalCost += cost;
        count++;
    }
}
