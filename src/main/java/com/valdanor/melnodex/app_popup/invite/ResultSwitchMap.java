package com.valdanor.melnodex.app_popup.invite;

import com.melnodex.tuanzhang.network.resource.ResultStatus;

public final class ResultSwitchMap {
    // Maps ResultStatus ordinals to switch case labels
    public static final int[] RESULT_STATUS_MAP = new int[ResultStatus.values().length];

    static {
        // Only SUCCESS is set, to 1; every other status keeps 0, which matches no case label.
        RESULT_STATUS_MAP[ResultStatus.SUCCESS.ordinal()] = 1;
    }
}
