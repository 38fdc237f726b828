package com.valdanor.pdd_av_foundation.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.dratalix.audio.audioenginesdk.AEAudioRender;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Params;
import com.valdanor.pdd_av_foundation.pdd_media_core.audio.AudioDecoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The engine's render: PCM pushed into it is queued and played through a streaming AudioTrack on
 * the audio engine thread; while nothing is queued the track gets silence.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRenderTest {
    private ShadowAudioTrack.OnAudioDataWrittenListener listener;

    @After
    public void removeListener() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void pushedPcmIsPlayedThroughAudioTrack() throws Exception {
        CountDownLatch played = new CountDownLatch(1);
        listener = (track, audioData, format) -> {
            if (audioData.length > 0 && audioData[0] == 5 && audioData[audioData.length - 1] == 5) {
                played.countDown();
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);

        AEAudioRender render = new AEAudioRender(44100, 2, false);
        render.starPlay();
        byte[] pcm = new byte[4096];
        Arrays.fill(pcm, (byte) 5);
        assertEquals(4096, render.pushPCMData(pcm, pcm.length, 44100, 2));
        assertTrue(played.await(5, TimeUnit.SECONDS));
        render.stopPlay();
    }

    @Test
    public void audioDecoderPlaysTheFileItIsGiven() throws Exception {
        CountDownLatch played = new CountDownLatch(1);
        listener = (track, audioData, format) -> {
            if (audioData.length > 0 && audioData[0] == 7) {
                played.countDown();
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);

        File file = File.createTempFile("music", ".m4a");
        file.deleteOnExit();
        byte[] sample = new byte[1024];
        Arrays.fill(sample, (byte) 7);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), sample);
        Params.Param music = new Params.Param();
        music.label = file.getAbsolutePath();
        music.index = -1;
        assertTrue(new AudioDecoder(music).startDecode(true, null));
        assertTrue(played.await(5, TimeUnit.SECONDS));
    }
}
