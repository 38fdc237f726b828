/*
 * Records audio with the platform AudioRecord and hands copies of each read to an
 * AudioDataCallback from a dedicated reader thread. start tears down any previous session, builds
 * the recorder from the VideoConfigAdapter's sample rate and channel count, starts recording and
 * launches ReaderTask. stop clears the callback, signals the task, waits for the thread, then
 * releases the recorder. The reader thread stops recording itself after its loop exits. One buffer
 * is reused for every read, so dispatchBuffer hands out a fresh copy each time.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio2;

import android.media.AudioRecord;
import android.os.Process;
import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.config.VideoConfigAdapter;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadHelper;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.nio.ByteBuffer;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class SystemAudioCapture extends AudioCapture {
    private AudioRecord audioRecord = null;
    private ByteBuffer buffer;
    private AudioDataCallback callback;
    private VideoConfigAdapter config;
    private ReaderTask readerTask;
    private Thread readerThread;

    public SystemAudioCapture(VideoConfigAdapter videoConfigAdapter) {
        this.config = videoConfigAdapter;
        Logger2.i("MediaRecorder#SystemAudioRecord", "SystemAudioCapture");
    }

    @Override
    public int start(AudioDataCallback audioDataCallback) {
        Logger2.i("MediaRecorder#SystemAudioRecord", "startCapture");
        // Calling stop first makes start safe to repeat: an old reader thread and recorder are
        // shut down before new ones are made.
        stop();
        this.callback = audioDataCallback;
        // 0 means success; -2003 means the minimum buffer size query failed, -2004 that the
        // recorder constructor threw, and -2005 that the recorder did not reach the expected
        // state.
        int result = prepareRecorder(this.config);
        if (result == 0) {
            SensitiveApiGuard.startRecording(this.audioRecord);
            this.readerTask = new ReaderTask();
            this.readerThread = ThreadPoolManager.getInstance().startTypeThread(ThreadName.SystemAudioCapture, this.readerTask);
        }
        return result;
    }

    @Override
    public void stop() {
        // Cleared first so a read that finishes during shutdown is dropped by dispatchBuffer
        // instead of reaching the old consumer.
        this.callback = null;
        if (this.readerTask != null) {
            Logger2.i("MediaRecorder#SystemAudioRecord", "stopCapture");
            this.readerTask.stop();
            // Waits at most 2000 ms for the reader thread before the recorder is released below.
            ThreadHelper.joinThread(this.readerThread, 2000L);
            this.readerTask = null;
        }
        releaseRecorder();
    }

    private int prepareRecorder(VideoConfigAdapter videoConfigAdapter) {
        // Holds 1024 samples per channel at two bytes each, e.g. stereo gives 2 * 2 * 1024 = 4096
        // bytes per read.
        this.buffer = ByteBuffer.allocateDirect(videoConfigAdapter.getAudioChannels() * 2 * 1024);
        int channelConfig = getChannelConfig(videoConfigAdapter.getAudioChannels());
        int minBufferSize = AudioRecord.getMinBufferSize(videoConfigAdapter.getAudioSampleRate(), channelConfig, 2);
        // getMinBufferSize reports failure with -1 or -2 rather than throwing.
        if (minBufferSize == -1 || minBufferSize == -2) {
            Logger2.e("MediaRecorder#SystemAudioRecord", "getMinBufferSize error: " + minBufferSize);
            return -2003;
        }
        Logger2.i("MediaRecorder#SystemAudioRecord", "AudioRecord.getMinBufferSize: " + minBufferSize);
        // The recorder's internal buffer is twice the minimum but never smaller than one read,
        // e.g. a minimum of 3584 bytes with stereo gives max(7168, 4096) = 7168.
        int max = Math.max(minBufferSize * 2, this.buffer.capacity());
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(1, videoConfigAdapter.getAudioSampleRate(), channelConfig, 2, max);
            this.audioRecord = audioRecord;
        } catch (IllegalArgumentException e) {
            Logger2.e("MediaRecorder#SystemAudioRecord", "catch IllegalArgumentException: " + e.toString());
            releaseRecorder();
            return -2004;
        } catch (SecurityException e) {
            Logger2.e("MediaRecorder#SystemAudioRecord", "catch SecurityException: " + e.toString());
            releaseRecorder();
            return -2004;
        }
        // A constructed recorder can still fail to initialize, so its state is checked before
        // success is reported.
        if (audioRecord != null && audioRecord.getState() == 1) {
            return 0;
        }
        Logger2.e("MediaRecorder#SystemAudioRecord", "audioRecord state error");
        releaseRecorder();
        return -2005;
    }

    private void releaseRecorder() {
        Logger2.d("MediaRecorder#SystemAudioRecord", "releaseAudioResources");
        AudioRecord audioRecord = this.audioRecord;
        if (audioRecord != null) {
            SensitiveApiGuard.releaseRecord(audioRecord);
            this.audioRecord = null;
        }
    }

    private class ReaderTask implements Runnable {
        private volatile boolean running;

        private ReaderTask() {
            this.running = true;
        }

        @Override
        public void run() {
            // Raises the reader thread's scheduling priority before the blocking read loop.
            Process.setThreadPriority(-19);
            while (this.running) {
                // Each read fills the shared buffer up to its capacity and returns the byte count,
                // or a negative error code.
                int read = SystemAudioCapture.this.audioRecord.read(SystemAudioCapture.this.buffer, SystemAudioCapture.this.buffer.capacity());
                if (read > 0) {
                    SystemAudioCapture.this.dispatchBuffer(SystemAudioCapture.this.buffer, read);
                } else if (read != 0) {
                    Logger2.e("MediaRecorder#SystemAudioRecord", "read buffer fail: " + read);
                }
            }
            try {
                // Recording is stopped here on the reader thread after the loop ends, while stop
                // is waiting in joinThread.
                if (SystemAudioCapture.this.audioRecord != null) {
                    SensitiveApiGuard.stopRecording(SystemAudioCapture.this.audioRecord);
                }
            } catch (IllegalStateException e) {
                Logger2.e("MediaRecorder#SystemAudioRecord", "AudioRecord.stop failed: " + e.getMessage());
            }
        }

        public void stop() {
            Logger2.d("MediaRecorder#SystemAudioRecord", "stopThread");
            this.running = false;
        }
    }

    private void dispatchBuffer(ByteBuffer byteBuffer, int length) {
        // The field is copied to a local so stop nulling it mid-dispatch cannot cause a
        // NullPointerException.
        AudioDataCallback audioDataCallback = this.callback;
        if (audioDataCallback != null) {
            byteBuffer.rewind();
            // The whole capacity is copied into a new heap buffer because the direct buffer is
            // overwritten by the next read; only the first length bytes are valid.
            ByteBuffer copy = ByteBuffer.allocate(byteBuffer.capacity());
            copy.put(byteBuffer);
            byteBuffer.rewind();
            copy.rewind();
            // The timestamp has millisecond resolution scaled to nanoseconds, e.g. 12345 ms
            // becomes 12,345,000,000 ns.
            audioDataCallback.onAudioData(copy, length, this.config.getAudioSampleRate(), this.config.getAudioChannels(), 2, SystemClock.elapsedRealtime() * 1000000L);
        }
    }

    private int getChannelConfig(int channels) {
        // One channel selects the config value 16; any other count, including 0, selects 12.
        return channels == 1 ? 16 : 12;
    }
}
