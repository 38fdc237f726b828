/*
 * Static, logged checks for decoder support that combine TronMediaPlayer capability queries with
 * HevcExceptionGuard, plus a counter that is taken and reset atomically.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.capability;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.codec.HevcExceptionGuard;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class PlayerCapabilityUtil {

    private static final String TAG = "PlayerSessionCapabilityUtil";

    /**
     * True only when HEVC is supported, by the grey flag or by capability 3001, and the guard
     * allows it. A flag that is on while the guard refuses gives false.
     */
    public static boolean isSupportHevc() {
        PlayerLogger.i(TAG, "", "isSupportHEVC called");
        boolean supportHevcDirectly = InnerPlayerGreyUtil.isABWithMemCache("ab_hevc_detect_opt_0657", false);
        boolean supportHevc = supportHevcDirectly || TronMediaPlayer.isSupportAVCapability(3001);
        boolean noHevcException = HevcExceptionGuard.getInstance().isHevcAllowed();
        PlayerLogger.i(TAG, "", "supportHevc = " + supportHevc + ";" + "noHevcException = " + noHevcException);
        return supportHevc && noHevcException;
    }


    public static boolean isSupportPcm() {
        PlayerLogger.i(TAG, "", "isSupportPCM called");
        return TronMediaPlayer.isSupportAVCapability(3006);
    }

    /**
     * There is no flag shortcut here: capability 3004 and the guard's software permission must
     * both hold.
     */
    public static boolean isSupportSoftwareHevc() {
        PlayerLogger.i(TAG, "", "isSupportSWHEVC called");
        boolean isSupportHevcNone =  TronMediaPlayer.isSupportAVCapability(3004);
        boolean noHevcException = HevcExceptionGuard.getInstance().isSwHevcAllowed();
        PlayerLogger.i(TAG, "", "supSoftHevc = " + isSupportHevcNone);
        return isSupportHevcNone && noHevcException;
    }

    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private static final AtomicLong pendingCount = new AtomicLong(0L);

    /**
     * Returns the count and resets it to zero in one atomic step, so two callers never both
     * receive the same pending amount.
     */
    public static long takePendingCount() {
        return pendingCount.getAndSet(0L);
    }
}
