/*
 * Holds shared static settings for the thread pool: an on/off switch, a debug statistics switch, a
 * volatile state byte, and concurrent maps linking integer ids to long timestamps in both
 * directions and to names; TAG is the log tag ThreadPoolManager uses.
 */
package com.valdanor.pinduoduo.executor;

import java.util.concurrent.ConcurrentHashMap;

public class ThreadConfig {

    static final String TAG = "ThreadPool.API";

    public static boolean enabled = true;         //是否开启通用线程池的配置
    private static String label = "";
    static ConcurrentHashMap<Integer, Long> timestampById = new ConcurrentHashMap<>();
    static ConcurrentHashMap<Long, Integer> idByTimestamp = new ConcurrentHashMap<>();

    //给名字
    static ConcurrentHashMap<Integer, String> nameById = new ConcurrentHashMap<>();

    //线程统计数据开关
    public static boolean debugEnabled = false;

    static volatile byte state = 0;
}
