/*
 * Translates internal player codes into public codes and hands events, errors and data to an
 * optional listener, then an optional observer. Event and data codes go through fixed tables,
 * while error codes pass through unchanged. An unmapped code becomes -1, and for player events a
 * -1 is dropped entirely when an A/B switch read at construction is on.
 */
package com.valdanor.pdd_av_foundation.playcontrol.listener;

import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;

public class PlayListenerHandler {

    private final String tag = "PlayListenerHandler@" + hashCode();
    /**
     * Read once per instance from a memory-cached A/B switch that defaults to false.
     */
    private boolean hideImplicitMessage = InnerPlayerGreyUtil.isABWithMemCache("ab_hide_implicit_message_0651", false);

    /**
     * Example: -99015 reaches both receivers as 1002, while an unmapped -99001 arrives as -1
     * unless hideImplicitMessage is true, in which case neither receiver sees it.
     */
    public void dispatchPlayerEvent(final IPlayEventListener eventListener, final PlayStateCallback observer, int what, final Bundle bundle) {
        final int event = toPlayerEvent(what);

        //event 是 -1 隐藏掉
        if (hideImplicitMessage && event == -1) return;

        if (eventListener != null) {
            eventListener.onPlayerEvent(event, bundle);
        }
        if (observer != null) {
            observer.onEvent(event, bundle);
        }
    }

    public void dispatchPlayError(final IPlayErrorListener errorListener, final PlayStateCallback observer,
                                  final int code, final Bundle extraInfo) {
        if (errorListener != null) {
            errorListener.onError(code, extraInfo);
        }
        if (observer != null) {
            observer.onError(code, extraInfo);
        }
    }

    /**
     * Data events are never filtered: an unmapped code arrives as -1 with the bytes and bundle
     * passed on as given.
     */
    public void dispatchPlayData(final IPlayDataListener dataListener, final PlayStateCallback observer,
                                 final int what, final byte[] data, final Bundle extraInfo) {
        final int event = toDataEvent(what);
        if (dataListener != null) {
            dataListener.onPlayerData(event, data, extraInfo);
        }
        if (observer != null) {
            observer.onData(event, data, extraInfo);
        }
    }

    /**
     * Maps twenty internal codes from -99004 to -99118 onto distinct values between 1001 and 1023;
     * every other value returns -1.
     */
    private int toPlayerEvent(int what) {
        switch (what) {
            case -99118:
                return 1016;
            case -99089:
                return 1023;
            case -99077:
                return 1021;
            case -99075:
                return 1018;
            case -99071:
                return 1017;
            case -99052:
                return 1013;
            case -99032:
                return 1004;
            case -99021:
                return 1022;
            case -99019:
                return 1010;
            case -99018:
                return 1001;
            case -99017:
                return 1007;
            case -99016:
                return 1003;
            case -99015:
                return 1002;
            case -99014:
                return 1009;
            case -99011:
                return 1006;
            case -99010:
                return 1005;
            case -99009:
                return 1015;
            case -99007:
                return 1014;
            case -99005:
                return 1012;
            case -99004:
                return 1011;
        }
        return -1;
    }

    /**
     * Only three data codes have public values, 3001 to 3003.
     */
    private int toDataEvent(int what) {
        switch (what) {
            case -77004:
                return 3002;
            case -77003:
                return 3003;
            case -77001:
                return 3001;
        }
        return -1;
    }

}
