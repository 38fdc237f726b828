/*
 * Tracks cvs whose fetch failed. A NO_MORE failure blacklists the cv, while a SLEEP failure
 * freezes it, so the next waitIfFrozen call for that cv sleeps for a delay that grows with each
 * repeated failure. Only one cv is frozen at a time, and every method synchronizes on the
 * instance.
 */
package com.valdanor.pinduoduo.arch.config.mango.fetch;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigException;
import com.valdanor.pinduoduo.arch.config.mango.error.FailureResult;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

//用于处理 cv fetch 过程中重复失败的情况。需要考虑暂停重试
class UpgradeFreezer {
    /**
     * Delays in seconds, indexed by frozenCount and capped at the last entry. After the first
     * SLEEP failure the count is 0 and the wait is 1 s; after the sixteenth the index is min(15,
     * 11) = 11, so the wait is 960 s.
     */
    private static final int[] retryDelays = {1, 3, 5, 15, 20, 30, 50, 60, 120, 240, 480, 960};

    private Set<String> blacklist = new CopyOnWriteArraySet<>();

    private String frozenCv;
    private AtomicInteger frozenCount = new AtomicInteger(0);

    synchronized boolean isBlacklisted(String cv) {
        return blacklist.contains(cv);
    }

    /**
     * Sleeps while holding the instance lock, so isBlacklisted and recordFailure on other threads
     * block until the wait ends. Asking about any other cv clears the freeze and resets the count.
     */
    synchronized void waitIfFrozen(final String cv) {
        if(TextUtils.equals(cv, frozenCv)) {
            int delayInSec = retryDelays[Math.min(frozenCount.get(), retryDelays.length - 1)];
            Logger2.info("RemoteConfig.UpgradeFrozen",
                    "Found a frozen cv %s, start sleep for %s millis",
                    cv, delayInSec * 1000);
            SystemClock.sleep(delayInSec * 1000);
            Logger2.info("RemoteConfig.UpgradeFrozen", "Frozen finishes, start to upgrade");
        } else {
            frozenCv = null;

            if(frozenCount.get() != 0) {
                frozenCount.set(0);
            }
        }
    }

    /**
     * A SLEEP failure for a new cv replaces the frozen one and restarts at count 0, while the same
     * cv failing again raises the count by one.
     */
    synchronized void recordFailure(final String cv, final ConfigException ex) {
        if(ex.failureResult.action == FailureResult.FailureAction.NO_MORE) {
            Logger2.info("RemoteConfig.UpgradeFrozen", "add failureCv %s to blacklist", cv);
            blacklist.add(cv);
        } else if(ex.failureResult.action == FailureResult.FailureAction.SLEEP) {
            if(!TextUtils.equals(frozenCv, cv)) {
                Logger2.info("RemoteConfig.UpgradeFrozen", "add failureCv %s to Frozen", cv);
                frozenCount.set(0);
                frozenCv = cv;
            } else {
                Logger2.info("RemoteConfig.UpgradeFrozen", "increase frozen time for failureCv %s", cv);
                frozenCount.incrementAndGet();
            }
        }
    }
}
