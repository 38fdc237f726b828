/*
 * Holds a fixed registry of push handler class names, filled once by the static initializer and
 * then only read. Each registered class gets entries in three maps keyed by the same class name:
 * its biz type numbers, a backup flag and the set of process labels that receive its messages.
 * Lookups on an unregistered or null name fall back to defaults: null biz types, no backup, and
 * receipt on the main process.
 */
package com.valdanor.pinduoduo.titan_annotations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TitanPushHandlerCollection {

    /**
     * Keeps registration order; the getter hands out this live list itself, so a caller's change
     * is seen by every later reader.
     */
    static final List<String> handlerClassNameLists = new ArrayList<>();

    /**
     * Keys in all three maps are binary class names, with '$' before nested class names.
     */
    static final Map<String, Boolean> pushProcBackUpMap = new HashMap<>();
    static final Map<String, Set<Integer>> biztypeMap = new HashMap<>();
    static final Map<String, Set<String>> pushMsgReceiveProc = new HashMap<>();

    static {
        // Runs once at class initialization, so every static getter already sees the filled maps.
        registerHandlers();
    }

    public static final List<String> getHandlerClassNameLists() {
        return handlerClassNameLists;
    }

    public static final Set<Integer> getBiztypes(String className) {
        // An unknown or null name gives null, not an empty set; for example, CommandCenterHandler
        // gives {250001}.
        if (className != null && biztypeMap.containsKey(className)) {
            return biztypeMap.get(className);
        }
        return null;
    }

    public static boolean isPushProcBackUp(String className) {
        if (className != null && pushProcBackUpMap.containsKey(className)) {
            return pushProcBackUpMap.get(className);
        }
        return false;
    }

    public static boolean isMainProcReceive(String className) {
        if (className != null && pushMsgReceiveProc.containsKey(className)) {
            Set<String> processTypes = pushMsgReceiveProc.get(className);

            // A registered class with a null set or a set holding "MAIN" gives true, and one whose
            // set lacks it gives false. VitaPullPushTitanPushHandler is registered with an empty
            // set, so it gives false, while any unregistered class gives true.
            return processTypes == null || processTypes.contains(ProcessType.MAIN.getLabel());
        }
        return true;
    }

    public static String describe() {
        // Sections are joined with no separator between a map's text and the next label.
        return "titanHandlerClassNameLists:" + handlerClassNameLists.toString() +
                "pushProcBackUpMap:" + pushProcBackUpMap.toString() +
                "biztypeMap:" + biztypeMap.toString() +
                "pushMsgReceiveProc:" + pushMsgReceiveProc.toString();
    }

    private static void registerHandlers() {
        handlerClassNameLists.add("com.melnodex.api.CommandCenterHandler");
        // Each empty set is put before the get(...).add call on the same key, because get would
        // return null before that.
        biztypeMap.put("com.melnodex.api.CommandCenterHandler", new HashSet<Integer>());
        biztypeMap.get("com.melnodex.api.CommandCenterHandler").add(250001);
        pushProcBackUpMap.put("com.melnodex.api.CommandCenterHandler", true);
        pushMsgReceiveProc.put("com.melnodex.api.CommandCenterHandler", new HashSet<String>());
        pushMsgReceiveProc.get("com.melnodex.api.CommandCenterHandler").add("MAIN");
        handlerClassNameLists.add("com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler");
        biztypeMap.put("com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler", new HashSet<Integer>());
        biztypeMap.get("com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler").add(10125);
        pushProcBackUpMap.put("com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler", true);
        pushMsgReceiveProc.put("com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter$VitaPullPushTitanPushHandler", new HashSet<String>());
    }
}
