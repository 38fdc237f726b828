/*
 * Static factories that build ready-made PlayerOption entries for decoder, data output,
 * first-frame rendering, looping and completion-callback switches, each carrying a Long value of 1
 * for enabled and 0 for disabled.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.media.tronplayer.util.InnerPlayerGreyUtil;

import java.util.ArrayList;
import java.util.List;

public class DefaultOptions {

    /**
     * 是否移除force hw参数
     */
    private static boolean removeForceHw = InnerPlayerGreyUtil.isABWithMemCache("ab_remove_force_hw_0654", false);

    public static PlayerOption createAvDataOutput(boolean enable) {
        return new PlayerOption("enable_av_data_output", 4, (long)(enable ? 1:0));
    }

    /**
     * Returns a new list of one or two options: with the flag off, true gives mediacodec-hevc=1
     * plus mediacodec-hevc-forcehw=1; with it on, only mediacodec-hevc=1.
     */
    public static List<PlayerOption> createHevcOptions(boolean enable) {
        if(enable) {
            List<PlayerOption> options = new ArrayList<>();
            options.add(new PlayerOption("mediacodec-hevc", 4, (long)1));
            if(!removeForceHw) {
                options.add(new PlayerOption("mediacodec-hevc-forcehw", 4, (long)1));
            }
            return options;
        }
        List<PlayerOption> options = new ArrayList<>();
        options.add(new PlayerOption("mediacodec-hevc", 4, (long)0));
        if(!removeForceHw) {
            options.add(new PlayerOption("mediacodec-hevc-forcehw", 4, (long)0));
        }
        return options;
    }

    public static PlayerOption createAvcDisable(boolean enable) {
        return new PlayerOption("mediacodec-avc-disable", 4, (long)(enable ? 1:0));
    }

    /* 用于开始时，主动渲染第一帧（不仅仅依赖onRenderStart） */
    public static PlayerOption createRenderFirstFrame(boolean enable) {
        return new PlayerOption("render_fst_vframe_before_start", 4, (long)(enable ? 1:0));
    }

    /**
     * Takes no argument and always sets the value to 1.
     */
    public static PlayerOption createInfiniteLoop() {
        return new PlayerOption("infinite_loop", 4, (long) (1));
    }

    /**
     * Unlike the other factories here, this one uses category 1.
     */
    public static PlayerOption createNeedCallbackCompleted(boolean needCallback) {
        return new PlayerOption("need_callback_completed", 1, (long)(needCallback ? 1:0));
    }
}
