/*
 * Picks a stream for a play info by wrapping it in a fresh PlayDataHandler and running its URL
 * selection. The native selection switch comes from PreloaderPolicy, and the method returns null
 * when selection fails.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;

public class StreamSelector2 implements StreamSelector {
    @Override
    public BitStream selectStream(PlayInfo playInfo) {
        PlayDataHandler playDataHandler = new PlayDataHandler(playInfo);
        // The first argument is fixed at true, and the second follows the preloader policy
        // threshold.
        if (playDataHandler.selectPlayUrl(true, PreloaderPolicy.isNativeSelectEnabled())) {
            return playDataHandler.getPickedStream();
        }
        return null;
    }
}
