/*
 * Carries buffer and queue tuning values for the player core, plus an optional list of extra
 * player options. Every value keeps its field default except the total buffer size. Only
 * setBufferBytes and addOptions change state, and both return this so calls can be chained.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 内核缓冲区参数配置
 */
public class PlayerBufferConfig {
    /**
     * 缓冲队列大小
     */
    private int queueSize = 8;
    /**
     * 数据缓存模式
     */
    private int cacheMode = 0;
    /**
     * 帧丢弃策略
     */
    private int dropMode = 0;
    /**
     * 允许最大缓冲时长
     */
    private int maxDelay = 5;
    /**
     * 单缓冲区大小
     */
    private int blockSize = 32;
    /**
     * 总缓冲区大小
     */
    private long bufferBytes = 10000000;
    /**
     * 分析探测帧数量
     */
    private int probeCount = 1;
    /**
     * 加速seek参数
     */
    private int seekMode = 1;
    /**
     * 是否循环模式
     */
    private int loopMode = 1;
    /**
     * 定时回调间隔
     */
    private long tickInterval = 1;
    /**
     * 重试次数
     */
    private int retryCount = 0;
    /**
     * 状态报告间隔
     */
    private long reportInterval = 100;

    private List<PlayerOption> options;

    private int priority = -1;

    public static PlayerBufferConfig newDefault() {
        return new PlayerBufferConfig();
    }

    /**
     * Identical to the default except for the total buffer size, which drops from 10000000 to
     * 5000000.
     */
    public static PlayerBufferConfig newHalfBuffer() {
        PlayerBufferConfig config = new PlayerBufferConfig();
        config.setBufferBytes(5000000);
        return config;
    }

    public int getCacheMode() {
        return cacheMode;
    }

    public int getDropMode() {
        return dropMode;
    }

    public int getMaxDelay() {
        return maxDelay;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public long getBufferBytes() {
        return bufferBytes;
    }

    public int getProbeCount() {
        return probeCount;
    }

    public int getSeekMode() {
        return seekMode;
    }

    public int getLoopMode() {
        return loopMode;
    }

    public long getTickInterval() {
        return tickInterval;
    }

    public long getReportInterval() { return reportInterval;}

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Accepts any value, including zero or negative numbers; no range check is made here.
     */
    public PlayerBufferConfig setBufferBytes(long bufferBytes) {
        this.bufferBytes = bufferBytes;
        return this;
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * Creates the list on first use and appends in order, copying the elements into this object's
     * own list so the caller's list is not aliased. Duplicates are kept: adding [a] twice yields
     * [a, a]. A null argument leaves the state unchanged.
     */
    public PlayerBufferConfig addOptions(List<PlayerOption> options) {
        if(options == null) {
            return this;
        }
        if(this.options == null) {
            this.options = new ArrayList<PlayerOption>();
        }
        this.options.addAll(options);

        return this;
    }

    /**
     * Returns null until addOptions has been called with a non-null list; callers receive the
     * internal list, not a copy.
     */
    public List<PlayerOption> getOptions() {
        return this.options;
    }

}
