/*
 * Orders plugins ascending by the priority from PriorityCapability and treats all other plugins as
 * priority 0. Passed to sortPlugins, it puts a plugin with priority -1 before plain plugins and
 * one with priority 5 after them.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.plugin;

import com.valdanor.pdd_av_foundation.pddplayerkit.capability.PriorityCapability;

import java.util.Comparator;

/**
 * 根据plugin的优先级排序
 */
public class PluginPriorityComparator implements Comparator<Plugin> {

    @Override
    public int compare(Plugin o1, Plugin o2) {
        return comparePriority(o1, o2);
    }

    public int comparePriority(Plugin p1, Plugin p2) {
        // 如果没有实现该接口，返回优先级0
        int p1Priority = (p1 instanceof PriorityCapability) ? ((PriorityCapability) p1).getPriority() : 0;
        int p2Priority = (p2 instanceof PriorityCapability) ? ((PriorityCapability) p2).getPriority() : 0;
        return Integer.compare(p1Priority, p2Priority);
    }
}
