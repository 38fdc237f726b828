package com.valdanor.pdd_av_fundation.pddplayer.property;

/**
 * Treats state codes 2 and -2 as transition states and every other value as not.
 */
public interface PlayerStateUtil {

    static boolean isTransitionState(int state) {
        return state == 2 || state == -2;
    }
}
