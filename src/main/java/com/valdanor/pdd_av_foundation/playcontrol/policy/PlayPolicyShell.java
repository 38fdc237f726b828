package com.valdanor.pdd_av_foundation.playcontrol.policy;

import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;

import java.util.List;

/**
 * The play policy the live error handler asks before it retries: a play model passes when it
 * still has a stream to play.
 */
public class PlayPolicyShell {
    private static final PlayPolicyShell INSTANCE = new PlayPolicyShell();

    public interface Policy {
        PlayInfo check(PlayInfo playInfo);
    }

    private final Policy policy = playInfo -> {
        List<?> streams = playInfo != null ? playInfo.getAllBitStreams() : null;
        return streams != null && !streams.isEmpty() ? playInfo : null;
    };

    public static PlayPolicyShell getInstance() {
        return INSTANCE;
    }

    public Policy getPolicy() {
        return policy;
    }
}
