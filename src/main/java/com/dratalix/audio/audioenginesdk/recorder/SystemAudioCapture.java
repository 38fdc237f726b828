/*
 * Wraps an Android AudioRecord as a capture source, routing recording calls through
 * SensitiveApiGuard. startCapture either restarts an existing recorder or builds one, trying input
 * sources in order until one initializes and starts. read then forwards straight to it.
 * stopCapture only stops recording and keeps the object for a later restart, while release frees
 * it so the next start builds afresh. Every public operation is synchronized on the instance, so a
 * read cannot overlap a release.
 */
package com.dratalix.audio.audioenginesdk.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.valdanor.logger.Logger2;
import xmg.mobilebase.privacy.SensitiveApiGuard;

// 提供声音来源的类
public class SystemAudioCapture extends AudioCapture {
    private final static String TAG = "audio_engine_sysCap";
    /**
     * With SAMPLES_PER_FRAME this sets the default buffer of 25600 bytes.
     */
    public static final int FRAMES_PER_BUFFER = 25;
    public static final int SAMPLES_PER_FRAME = 1024;


    /**
     * Tried in this order; the first that yields a started recorder is kept.
     */
    private final int[] AUDIO_SOURCES = { AudioSource.MIC, AudioSource.DEFAULT, AudioSource.CAMCORDER, AudioSource.VOICE_COMMUNICATION,AudioSource.VOICE_RECOGNITION};

    private AudioRecord audioRecord = null;
    private int sampleRate = 0;
    private int channels = 0;
    private int audioChannel = 0;
    /**
     * When set, every attempt uses VOICE_COMMUNICATION instead of the listed source.
     */
    private boolean communication = false;

    public SystemAudioCapture(AudioCaptureConfig config) {
        sampleRate = config.getSampleRate();
        channels = config.getChannels();
        audioChannel = config.getAudioChannel();
        communication = config.communication();
        Logger2.info(TAG,"sr:"+sampleRate+", channels:"+channels+",audioChannel:"+audioChannel+",com:"+communication);
    }

    @Override
    public CaptureMode getCaptureMode() {
        return CaptureMode.SYSTEM_AUDIO_CAPTURE;
    }

    @Override
    public synchronized boolean startCapture() {

        // A recorder kept by stopCapture is restarted rather than rebuilt; a restart failure is
        // logged, yet the call still reports success.
        if (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
            try {
                SensitiveApiGuard.startRecording(audioRecord);
            } catch (IllegalStateException e) {
                Logger2.error(TAG, "Audio record restart error: " + e.getMessage());
            }
            return true;
        }

        // The minimum is queried for mono, while the recorder below is created with audioChannel.
        final int min_buffer_size = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Logger2.info(TAG,"init audioRecord min_buffer_size:"+min_buffer_size);

        int buffer_size;
        // When the default is below the minimum, the minimum is rounded up to a multiple of 1024
        // and doubled: 30000 becomes 30 times 1024, 30720, then 61440.
        if(SAMPLES_PER_FRAME * FRAMES_PER_BUFFER < min_buffer_size){
            buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;
        }else
            buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;

        for (int source : AUDIO_SOURCES) {
            try {
                // With communication set, the same source is attempted up to five times.
                source = communication ? AudioSource.VOICE_COMMUNICATION : source;
                Logger2.info(TAG, "init audioRecord source:%d samplerate:%d buffer_size:%d", source, sampleRate, buffer_size);
                audioRecord = new AudioRecord(source, sampleRate, audioChannel, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
                // A recorder that failed to initialize is dropped, so no start is attempted on it.
                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Logger2.error(TAG,"audio recorder error:" + audioRecord.getState());
                    audioRecord = null;
                }
                if (audioRecord != null) {
                    SensitiveApiGuard.startRecording(audioRecord);
                }
            } catch (final Exception e) {
                // Any failure while building or starting releases the partial recorder and moves
                // on to the next source.
                Logger2.error(TAG, "Audio record start error: " + e.getMessage());
                if (audioRecord != null) {
                    SensitiveApiGuard.releaseRecord(audioRecord);
                }
                audioRecord = null;
            }
            if (audioRecord != null) {
                break;
            }
        }
        Logger2.error(TAG, "startCapture " + (audioRecord!=null));
        // False only when every attempt failed.
        return audioRecord != null;
    }

    @Override
    public synchronized void stopCapture() {
        if (audioRecord != null) {
            Logger2.info(TAG, "stopCapture start");
            try {
                // audioRecord stays set, so a later startCapture takes the restart path.
                SensitiveApiGuard.stopRecording(audioRecord);
            } catch(IllegalStateException e) {
                Logger2.error(TAG, "Audio record stop error: " + e.getMessage());
            }
            Logger2.info(TAG, "stopCapture finish");
        }
    }

    @Override
    public synchronized void release() {
        if (audioRecord != null) {
            Logger2.info(TAG, "release start");

            SensitiveApiGuard.releaseRecord(audioRecord);

            Logger2.info(TAG, "release finish");
            // Clearing the field makes the next startCapture build a new recorder.
            audioRecord = null;
        }
    }

    @Override
    public synchronized int read(byte[] buf, int offset, int size) {
        if (audioRecord != null) {
            // Returns what AudioRecord.read reports, a byte count or a negative error code; 0 when
            // no recorder exists.
            return audioRecord.read(buf, offset, size);
        } else {
            return 0;
        }
    }
}
