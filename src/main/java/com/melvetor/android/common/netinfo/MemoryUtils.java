/*
 * Builds a plain-text memory report for the current process from three sections: Java runtime heap
 * figures, system-wide figures from ActivityManager, and per-process figures from
 * Debug.MemoryInfo. buildMemoryReport calls the section builders in that order and separates them
 * with blank lines. It appends how many milliseconds the last two sections took and how long the
 * whole report took. Every size passes through SizeFormatter: byte counts go to formatBytes and
 * kilobyte counts go to formatKilobytes, so choosing the wrong formatter would misstate a figure
 * by a factor of 1024.
 */
package com.melvetor.android.common.netinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import xmg.mobilebase.privacy.SensitiveApiGuard;

public class MemoryUtils {
    public static String buildMemoryReport(Context context) {
        // Start of the whole report; the runtime section counts toward the total but gets no
        // consume line of its own.
        long startTime = SystemClock.elapsedRealtime();
        StringBuilder builder = new StringBuilder(1024);

        try {
            CharSequence section = getRuntimeMemoryInfo();
            builder.append(section);
            // Times only the ActivityManager section, starting after the runtime section has
            // already been appended.
            long sectionStart = SystemClock.elapsedRealtime();
            builder.append("\n\n");
            section = getActivityMemoryInfo(context);
            builder.append(section);
            builder.append("\nconsume ");
            builder.append(SystemClock.elapsedRealtime() - sectionStart);
            builder.append(" ms");
            sectionStart = SystemClock.elapsedRealtime();
            // Debug.getMemoryInfo fills this object in place, so it must run before
            // appendDebugMemoryInfo reads the object's fields.
            Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(debugInfo);
            builder.append("\n\n");
            appendDebugMemoryInfo(builder, debugInfo);
            // endTime is read before the consume suffix is appended, while the per-section figure
            // below reads the clock again, so the two can differ by a millisecond.
            long endTime = SystemClock.elapsedRealtime();
            builder.append("\nconsume ");
            builder.append(SystemClock.elapsedRealtime() - sectionStart);
            builder.append(" ms");
            long totalCost = endTime - startTime;
            builder.append("\n\nTotal consume ");
            builder.append(totalCost);
            builder.append(" ms");
        } catch (Throwable e) {
            Logger2.info("MemoryUtils", e);
        }
        return builder.toString();
    }

    /**
     * maxMemory is the heap ceiling, totalMemory is the heap currently reserved and freeMemory is
     * the unused part of that reservation; all are byte counts, so they go through formatBytes.
     */
    public static CharSequence getRuntimeMemoryInfo() {
        StringBuilder builder = new StringBuilder(64);
        Runtime runtime = Runtime.getRuntime();
        return builder.append("Runtime Memory:").append(" maxMemory ").append(SizeFormatter.formatBytes(runtime.maxMemory())).append(" totalMemory ").append(SizeFormatter.formatBytes(runtime.totalMemory())).append(" freeMemory ").append(SizeFormatter.formatBytes(runtime.freeMemory())).toString();
    }

    public static CharSequence getActivityMemoryInfo(Context context) {
        // A null manager from the guarded lookup yields an empty section rather than an exception.
        ActivityManager activityManager = (ActivityManager) SensitiveApiGuard.getSystemService(context, "activity");
        CharSequence result;
        if (activityManager != null) {
            StringBuilder builder = new StringBuilder(128);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            builder.append("ActivityManager Memory：");
            // totalMem is read only on API 16 and above, strictly above ICE_CREAM_SANDWICH_MR1
            // (15); older devices omit the line entirely.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                String totalMem = SizeFormatter.formatBytes(memoryInfo.totalMem);
                builder.append("\ntotalMem：");
                builder.append(totalMem);
            }

            // availMem and threshold are byte counts; threshold is the available-memory level at
            // which the system sets lowMemory.
            String availMem = SizeFormatter.formatBytes(memoryInfo.availMem);
            String threshold = SizeFormatter.formatBytes(memoryInfo.threshold);
            String lowMemory;
            if (memoryInfo.lowMemory) {
                lowMemory = "yes";
            } else {
                lowMemory = "no";
            }

            result = builder.append("\navailMem：").append(availMem).append("\nthreshold：").append(threshold).append("\nlowMemory：").append(lowMemory);
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Values from Debug.MemoryInfo and Debug.getPss are in kilobytes and use formatKilobytes,
     * while the three native heap sizes read near the end are in bytes and use formatBytes.
     */
    private static void appendDebugMemoryInfo(StringBuilder builder, Debug.MemoryInfo memoryInfo) {
        builder.append("Debug MemoryInfo:");
        CharSequence value = SizeFormatter.formatKilobytes(memoryInfo.getTotalPss());
        builder.append("\nTotalPss：");
        builder.append(value);
        // getTotalPrivateClean, getTotalSharedClean and getTotalSwappablePss exist only from
        // KitKat (API 19), which is why each of them sits behind the same guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            value = SizeFormatter.formatKilobytes(memoryInfo.getTotalPrivateClean());
            builder.append("\nTotalPrivateClean：");
            builder.append(value);
        }

        value = SizeFormatter.formatKilobytes(memoryInfo.getTotalPrivateDirty());
        builder.append("\nTotalPrivateDirty：");
        builder.append(value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            value = SizeFormatter.formatKilobytes(memoryInfo.getTotalSharedClean());
            builder.append("\nTotalSharedClean：");
            builder.append(value);
        }

        value = SizeFormatter.formatKilobytes(memoryInfo.getTotalSharedDirty());
        builder.append("\nTotalSharedDirty：");
        builder.append(value);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            value = SizeFormatter.formatKilobytes(memoryInfo.getTotalSwappablePss());
            builder.append("\nTotalSwappablePss：");
            builder.append(value);
        }

        // Debug.getPss measures the current process again instead of reading memoryInfo, so it can
        // differ slightly from the TotalPss line above.
        long pss = Debug.getPss();
        value = SizeFormatter.formatKilobytes(pss);
        builder.append("\nPss：");
        builder.append(value);
        // Per-pool breakdown into Dalvik, native and other, read from public fields that need no
        // API guard.
        CharSequence poolValue = SizeFormatter.formatKilobytes(memoryInfo.dalvikPss);
        builder.append("\ndalvikPss：");
        builder.append(poolValue);
        poolValue = SizeFormatter.formatKilobytes(memoryInfo.nativePss);
        builder.append("\nnativePss：");
        builder.append(poolValue);
        poolValue = SizeFormatter.formatKilobytes(memoryInfo.otherPss);
        builder.append("\notherPss：");
        builder.append(poolValue);
        poolValue = SizeFormatter.formatKilobytes(memoryInfo.dalvikPrivateDirty);
        builder.append("\ndalvikPrivateDirty：");
        builder.append(poolValue);
        poolValue = SizeFormatter.formatKilobytes(memoryInfo.dalvikSharedDirty);
        builder.append("\ndalvikSharedDirty：");
        builder.append(poolValue);
        poolValue = SizeFormatter.formatKilobytes(memoryInfo.nativePrivateDirty);
        builder.append("\nnativePrivateDirty：");
        builder.append(poolValue);
        poolValue = SizeFormatter.formatKilobytes(memoryInfo.nativeSharedDirty);
        builder.append("\nnativeSharedDirty：");
        builder.append(poolValue);
        poolValue = SizeFormatter.formatKilobytes(memoryInfo.otherPrivateDirty);
        builder.append("\notherPrivateDirty：");
        builder.append(poolValue);
        poolValue = SizeFormatter.formatKilobytes(memoryInfo.otherSharedDirty);
        builder.append("\notherSharedDirty：");
        builder.append(poolValue);
        long heapSize = Debug.getNativeHeapAllocatedSize();
        value = SizeFormatter.formatBytes(heapSize);
        builder.append("\nNativeHeapAllocatedSize：");
        builder.append(value);
        heapSize = Debug.getNativeHeapSize();
        value = SizeFormatter.formatBytes(heapSize);
        builder.append("\nNativeHeapSize：");
        builder.append(value);
        heapSize = Debug.getNativeHeapFreeSize();
        value = SizeFormatter.formatBytes(heapSize);
        builder.append("\nNativeHeapFreeSize：");
        builder.append(value);
        // getMemoryStat exists from Marshmallow (API 23) and returns strings already in kilobytes,
        // so they are appended unformatted with a kB suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.append("\n\nJava Heap：");
            value = memoryInfo.getMemoryStat("summary.java-heap");
            builder.append(value);
            builder.append(" kB\nNative Heap：");
            value = memoryInfo.getMemoryStat("summary.native-heap");
            builder.append(value);
            builder.append(" kB\nCode：");
            value = memoryInfo.getMemoryStat("summary.code");
            builder.append(value);
            builder.append(" kB\nStack：");
            value = memoryInfo.getMemoryStat("summary.stack");
            builder.append(value);
            builder.append(" kB\nGraphics：");
            value = memoryInfo.getMemoryStat("summary.graphics");
            builder.append(value);
            builder.append(" kB\nPrivate Other：");
            value = memoryInfo.getMemoryStat("summary.private-other");
            builder.append(value);
            builder.append(" kB\nSystem：");
            value = memoryInfo.getMemoryStat("summary.system");
            builder.append(value);
            builder.append(" kB\nTOTAL：");
            value = memoryInfo.getMemoryStat("summary.total-pss");
            builder.append(value);
            builder.append(" kB\nTOTAL SWAP PSS：");
            value = memoryInfo.getMemoryStat("summary.total-swap");
            builder.append(value);
            builder.append(" kB");
        }

    }

}
