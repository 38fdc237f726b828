package com.valdanor.pdd_av_fundation.pddplayer.util;

import com.media.tronplayer.util.InnerPlayerGreyUtil;

/**
 * Whether an option's A/B key is on for this user.
 */
public class AbUtils {

    public static boolean isHit(String abKey) {
        return InnerPlayerGreyUtil.isAB(abKey, false);
    }
}
