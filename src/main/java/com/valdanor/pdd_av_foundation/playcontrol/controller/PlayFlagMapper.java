package com.valdanor.pdd_av_foundation.playcontrol.controller;

/**
 * Turns the controller's flags into the session's: the controller's mute flag (1) is the
 * session's mute bit (4); other flags are passed on as they are.
 */
public class PlayFlagMapper {

    public static int toPlayFlag(int flags) {
        if (flags == 1) {
            return 4;
        }
        return flags;
    }
}
