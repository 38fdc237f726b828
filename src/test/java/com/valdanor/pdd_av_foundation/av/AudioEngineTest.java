package com.valdanor.pdd_av_foundation.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.dratalix.audio.audioenginesdk.AEAudioMixer;
import com.dratalix.audio.audioenginesdk.AEAudioResampler;
import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.dratalix.audio.audioenginesdk.effect.AudioTempo;
import com.dratalix.audio.audioenginesdk.fileplayer.AEAudioFilePlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/**
 * The audio engine's calls as the recorder makes them: the engine library is a host this machine
 * lacks, so the load reports false and each call answers its "not loaded" value.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {

    @Test
    public void engineCallsAnswerNotLoadedWithoutTheLibrary() {
        assertFalse(AudioEngineAPI.loadLibrariesOnce(null));
        assertFalse(AudioEngineAPI.isAudioEngineSoLoaded());

        AudioTempo tempo = new AudioTempo(44100, 2);
        assertFalse(tempo.setTempo(1.5f));
        assertEquals(-1, tempo.process(ByteBuffer.allocate(4096), ByteBuffer.allocate(8192)));
        // The recorder's single-buffer call gets its PCM back unprocessed, and release is a no-op.
        ByteBuffer pcm = ByteBuffer.allocate(4096);
        assertSame(pcm, tempo.process(pcm));
        tempo.releaseTempo();

        // The file player has no backend without the library: seek and ratio return early.
        AEAudioFilePlayer filePlayer = new AEAudioFilePlayer();
        filePlayer.seekTo(1000);
        assertFalse(filePlayer.setPlayRatio(1.5f));

        AEAudioMixer mixer = new AEAudioMixer(44100, 4096);
        assertEquals(-1, mixer.getMixerData(ByteBuffer.allocate(4096), 4096));

        AEAudioResampler resampler = new AEAudioResampler(48000, 2, 44100, 1);
        assertEquals(-1, resampler.process(ByteBuffer.allocate(4096), 0, ByteBuffer.allocate(4096), 0));
    }
}
