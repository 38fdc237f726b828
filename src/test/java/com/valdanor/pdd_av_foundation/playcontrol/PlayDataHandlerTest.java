package com.valdanor.pdd_av_foundation.playcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayControlState;
import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerUrlUtils;
import com.valdanor.pinduoduo.basekit.BaseKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * The stream the controller hands the session: from the play model the app's player view builds
 * (type 1, one H.264 stream), and the H.264 stream again when an H.265 one is offered but the
 * core's HEVC decoding is not available, which the control state records as a fallback from
 * hardware HEVC.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayDataHandlerTest {
    private static final String H264 = "http://127.0.0.1:9/video/v1.mp4";
    private static final String H265 = "http://127.0.0.1:9/video/v1.h265.mp4";

    @Test
    public void picksTheStreamThePlayModelOffersAndFallsBackFromHevc() {
        BaseKit.context = RuntimeEnvironment.getApplication();
        BitStream h264 = new BitStream.Builder().setPlayUrl(H264).setDefaultStream(true).build();
        PlayInfo appModel = new PlayInfo.PlayInfoBuilder()
                .setType(1)
                .setH264Streams(Collections.singletonList(h264))
                .setShowId("show")
                .build();
        PlayDataHandler handler = new PlayDataHandler(appModel, new PlayControlState(), true);
        assertTrue(handler.selectPlayUrl(false, true));
        assertEquals(H264, handler.getPickedStream().getPlayUrl());

        BitStream h265 = new BitStream.Builder().setPlayUrl(H265).setDefaultStream(true).setH265Stream(true).build();
        PlayInfo hevcModel = new PlayInfo.PlayInfoBuilder()
                .setType(1)
                .setH264Streams(Collections.singletonList(h264))
                .setH265Streams(Collections.singletonList(h265))
                .setUseHwH265(true)
                .build();
        PlayControlState hevcState = new PlayControlState();
        PlayDataHandler hevcHandler = new PlayDataHandler(hevcModel, hevcState, true);
        assertTrue(hevcHandler.selectPlayUrl(false, true));
        assertEquals(H264, hevcHandler.getPickedStream().getPlayUrl());
        // The model asked for hardware HEVC, so the fallback is recorded as one from hardware.
        assertEquals("{\"degrade_info\":\"degrade_h265_hw_2_h264\"}",
                ReflectionHelpers.getField(hevcState, "businessContext"));
    }

    /** A query key without "=" is kept, and so are the keys after it, when a key is removed. */
    @Test
    public void removingAQueryKeyKeepsTheOthers() {
        assertEquals(H264 + "?flag=&b=2", PlayerUrlUtils.removeQueryParams(
                H264 + "?flag&dshft=1&b=2", Collections.singletonList("dshft")).toString());
    }

    /** A value holding an encoded "&" stays one value when a key is removed. */
    @Test
    public void removingAQueryKeyKeepsEncodedValues() {
        assertEquals(H264 + "?name=a%26b", PlayerUrlUtils.removeQueryParams(
                H264 + "?name=a%26b&dshft=1", Collections.singletonList("dshft")).toString());
    }
}
