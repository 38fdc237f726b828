package com.valdanor.pdd_av_foundation.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdanor.pdd_av_foundation.androidcamera.audio2.AudioDataCallback;
import com.valdanor.pdd_av_foundation.androidcamera.audio2.SystemAudioCapture;
import com.valdanor.pdd_av_foundation.androidcamera.config.EncodeSettings;
import com.valdanor.pdd_av_foundation.androidcamera.config.VideoConfigAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The recorder's audio capture over the platform AudioRecord: it reads the microphone's PCM on its
 * own thread and hands each read, as a copy, to the callback with the configured format.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {

    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void capturesMicrophonePcm() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    buffer.put(i, (byte) 7);
                }
                return sizeInBytes;
            }
        });
        VideoConfigAdapter config = new VideoConfigAdapter(new EncodeSettings.EncodeSettingsBuilder().build(), false);
        SystemAudioCapture capture = new SystemAudioCapture(config);
        CountDownLatch received = new CountDownLatch(1);
        AtomicInteger sampleRate = new AtomicInteger();
        AtomicInteger firstByte = new AtomicInteger();
        assertEquals(0, capture.start(new AudioDataCallback() {
            @Override
            public void onAudioData(ByteBuffer byteBuffer, int bufferLen, int rate, int channelCount, int bytesPerSample, long timeNS) {
                sampleRate.set(rate);
                firstByte.set(byteBuffer.get(0));
                received.countDown();
            }
        }));
        assertTrue(received.await(5, TimeUnit.SECONDS));
        capture.stop();
        assertEquals(44100, sampleRate.get());
        assertEquals(7, firstByte.get());
    }
}
