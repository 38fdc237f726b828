/*
 * Plain holder of four tuning limits for partial split tasks, prefilled with defaults.
 */
package com.bytedance.android.bytehook;

public class StPartialSplitTaskConfig {
    public int subTaskMaxCount = 100;
    public int subTaskScanMaxCount = 30;
    public int subTaskExecuteTimeoutMs = 1000;
    public int subTaskSleepIntervalMs = 10;
}
