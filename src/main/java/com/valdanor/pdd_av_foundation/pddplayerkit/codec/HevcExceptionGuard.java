/*
 * Keeps two process-wide counters of HEVC failures, one for all HEVC exceptions and one for
 * software-decoded HEVC exceptions, each checked against a limit read once from config. Callers
 * reach the single shared instance through getInstance, report failures with the record methods,
 * and ask the allowed methods whether HEVC may still be used. The counters only grow, so once a
 * limit is passed HEVC stays disallowed for the life of the process.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.codec;

import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;

import java.util.concurrent.atomic.AtomicInteger;

public class HevcExceptionGuard {

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully constructed instance
     * once another thread has published it.
     */
    private static volatile HevcExceptionGuard instance;
    private final AtomicInteger hevcExceptionCount = new AtomicInteger(0);
    /**
     * Read once when the singleton is built from the config string, with "3" as the fallback key
     * value and 3 as the getInt default, so later config changes do not affect this process.
     */
    private final int hevcExceptionLimit = NumberUtilsShell.getInstance().getInt(
            ExpConfigShell.getInstance().getStringWithFallback("live.hevc_exception_num", "3"), 3);

    private final AtomicInteger swHevcExceptionCount = new AtomicInteger(0);
    private final int swHevcExceptionLimit = NumberUtilsShell.getInstance().getInt(
            ExpConfigShell.getInstance().getStringWithFallback("live.max_sw_hevc_exception_count", "3"), 3);

    private HevcExceptionGuard() {
    }

    public static HevcExceptionGuard getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // check stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (HevcExceptionGuard.class) {
                if (instance == null) {
                    instance = new HevcExceptionGuard();
                }
            }
        }
        return instance;
    }

    /**
     * 记录一次HEVC异常，超过上限后不再累加
     */
    public void recordHevcException() {
        // The test is > rather than >=, so the count can reach limit+1 and then stops. With limit
        // 3, counts 0 to 3 each increment, giving 4, and from then on 4 > 3 returns early.
        if (hevcExceptionCount.get() > hevcExceptionLimit) {
            return;
        }
        hevcExceptionCount.incrementAndGet();
    }

    /**
     * 检查HEVC异常次数和软解HEVC异常次数是否都未超过上限
     *
     * @return true 表示两者均未超过上限，false 表示至少一个超过上限
     */
    public boolean isHevcAllowed() {
        // The software counter is part of this check too, so passing the software limit also
        // blocks HEVC in general.
        return hevcExceptionCount.get() <= hevcExceptionLimit
                && swHevcExceptionCount.get() <= swHevcExceptionLimit;
    }

    /**
     * 记录一次软解HEVC异常，超过上限后不再累加
     */
    public void recordSwHevcException() {
        if (swHevcExceptionCount.get() > swHevcExceptionLimit) {
            return;
        }
        swHevcExceptionCount.incrementAndGet();
    }

    /**
     * 检查软解HEVC异常次数是否未超过上限
     *
     * @return true 表示未超过上限，false 表示超过上限
     */
    public boolean isSwHevcAllowed() {
        // Looks only at the software counter, so this can be true while isHevcAllowed is false.
        return swHevcExceptionCount.get() <= swHevcExceptionLimit;
    }

}
