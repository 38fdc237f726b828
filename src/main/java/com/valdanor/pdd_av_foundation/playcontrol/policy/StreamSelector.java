/*
 * Contract for choosing one bit stream from a play info. It also holds a shared array of option
 * key names.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;

public interface StreamSelector {
    /**
     * Interface fields are implicitly public static final. The array's elements can still be
     * changed by any caller.
     */
    String[] codecOptions = new String[]{"ifH265","ifSoftH265","rtcPlay","selectType","playUrlList",
            "h265UrlList","h264RtcList","h265RtcList"};
    BitStream selectStream(PlayInfo playInfo);
}
