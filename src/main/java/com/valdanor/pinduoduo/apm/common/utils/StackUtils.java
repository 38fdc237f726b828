/*
 * Shortens a stack trace, given as one string per frame, by replacing back-to-back repeats of a
 * frame sequence with one summary line. The public method walks from the last element toward index
 * 0 and counts how often each frame has appeared. When a frame turns up a third time, the helpers
 * find the repeating block and count its consecutive repeats. The count map is shared by the walk
 * and the helpers and is reset after each collapse.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import com.valdanor.pinduoduo.apm.common.PapmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StackUtils {

    // Collapses repeated recursive frame sequences into a single summary line.
    public static List<String> removeRecursion(List<String> stackItemList) {
        List<String> result = new LinkedList<>();
        if (stackItemList == null || stackItemList.isEmpty()) {
            return result;
        }
        PapmLogger.logInfo("Papm.StackUtils", "removeRecursion itemList size: " + stackItemList.size());
        Map<String, Integer> countCache = new HashMap<>();

        // Frames are prepended as they are visited, so the output keeps the input order. Example:
        // for [A,B,A,B,A,B,C], C,B,A,B,A are kept from the end. At index 1, B is seen a third
        // time, the block [B,A] matches once, and the result is [".... 1 more (2
        // StackTraceElements)",A,B,A,B,C].
        for (int i = stackItemList.size() - 1; i >= 0; ) {
            String current = stackItemList.get(i);
            int count = getCount(countCache, current, 0);
            if (count < 2) {
                countCache.put(current, count + 1);
                result.add(0, current);
                i--;
                continue;
            }
            List<String> recursionFrame = collectRecursionFrame(stackItemList, i, countCache);
            if (recursionFrame.size() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("removeRecursion recursionFrame is:\n");
                for (String item : recursionFrame) {
                    sb.append(item).append("\n");
                }
                PapmLogger.logInfo("Papm.StackUtils", sb.toString());
                int repeatCount = 0;
                while (matchesFrame(stackItemList, i, recursionFrame)) {
                    repeatCount++;
                    i -= recursionFrame.size();
                }
                result.add(0, String.format(".... %d more (%d StackTraceElements)", repeatCount, recursionFrame.size()));
            }
            // Clearing also covers an empty block: i is unchanged, so the same frame is revisited
            // with count 0 and simply kept, which keeps the loop from stalling.
            countCache.clear();
        }
        return result;
    }

    private static int getCount(Map<String, Integer> cache, String key, int defaultValue) {
        return cache.containsKey(key) ? cache.get(key) : defaultValue;
    }

    // Gathers the consecutive frames already seen twice, starting at stackTopIndex.
    private static List<String> collectRecursionFrame(List<String> itemList, int stackTopIndex, Map<String, Integer> countCache) {
        // Each collected frame moves from count 2 to 3. The run stops at the first frame with any
        // other count, and the block survives only if that frame already has count 3 or the walk
        // passes index 0. Otherwise the block is discarded.
        int top = stackTopIndex;
        List<String> recursionFrameList = new ArrayList<>();
        while (top >= 0) {
            String top2 = itemList.get(top);
            int count = getCount(countCache, top2, 0);
            if (count == 2) {
                recursionFrameList.add(top2);
                countCache.put(top2, count + 1);
                top--;
            } else {
                if (count != 3) {
                    recursionFrameList.clear();
                }
                break;
            }
        }
        return recursionFrameList;
    }


    /**
     * True only when the frames from stackTopIndex toward index 0 equal the block element by
     * element. Running past index 0 before the whole block is matched counts as no match.
     */
    private static boolean matchesFrame(List<String> itemList, int stackTopIndex, List<String> recursionFrame) {
        int top = stackTopIndex;
        int checked;
        for (checked = 0; checked < recursionFrame.size(); checked++) {
            int index = top - checked;
            if (index >= 0) {
                if (itemList.get(index).equals(recursionFrame.get(checked))) {
                    continue;
                }
            }
            break;
        }
        return checked == recursionFrame.size();
    }
}
