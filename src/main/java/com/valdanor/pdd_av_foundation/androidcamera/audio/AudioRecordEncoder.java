/*
 * Captures microphone PCM with AudioRecord on a pooled audio thread and feeds it into the AAC
 * MediaCodec held by BaseEncoder, optionally handing a copy of each chunk to a frame sink first.
 * prepare must run before startRecording, because the read loop encodes into the codec that
 * prepare creates and starts. startRecording posts one RecordRunnable. That task reads 1024-byte
 * chunks while the inherited recording flag is set and neither paused nor stopped is set, calling
 * encodeFrame and then drainEncoder for each chunk, and it drains once more on exit. stopRecording
 * drops the runnable reference so that a later start posts a fresh task.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Process;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.PreviewFrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.config.VideoConfigAdapter;
import com.valdanor.pinduoduo.executor.SubExecutor;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioRecordEncoder extends BaseEncoder {
    private VideoConfigAdapter audioSettings;
    private RecordRunnable runnable;
    private SubExecutor threadPool;
    private RecordThread recordThread;
    protected String taskTag;
    private PreviewFrameListener frameSink;
    /**
     * Guards frameSink while dispatchFrame hands a copy to it.
     */
    private Object lock = new Object();

    @Override
    public int prepare() throws IOException {
        // Inherited state is reset here, before the codec exists, so the read loop's stopped check
        // starts out false.
        outputIndex = -1;
        stopped = false;
        released = false;

        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioSettings.getAudioSampleRate(), audioSettings.getAudioChannels());
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, audioSettings.getBitDepth());
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioSettings.getAudioBitRate());
        // createEncoderByType throws IOException when no AAC encoder can be created; that
        // exception propagates out of prepare and nothing after it runs.
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();

        // A failing listener is only logged, so prepare still returns 0 with the codec running.
        if (listener != null) {
            try {
                listener.onEncoderStarted(this);
            } catch (Exception e) {
                Logger2.error(tag, "prepare:" + e);
            }
        }
        return 0;
    }

    @Override
    public void startRecording() {
        // The superclass call comes before the task is posted; the task checks the inherited
        // recording flag when it starts and returns at once if that flag is false.
        super.startRecording();
        // Only one read task is posted per start/stop cycle: a second startRecording while
        // runnable is set posts nothing.
        if (runnable == null) {
            runnable = new RecordRunnable();
            threadPool = ThreadPoolManager.getInstance().getTypeSubExecutor(ThreadName.MediaAudioEncoder);
            this.threadPool.postTask(taskTag, runnable);
        }
    }

    @Override
    public void stopRecording() {
        // Clearing runnable lets the next startRecording post a new task; the running task itself
        // ends through the flags it polls, not through this reference.
        runnable = null;
        recordThread = null;
        super.stopRecording();
    }


    /**
     * Copies the valid part of buffer into a new heap buffer of the same capacity. With buffer at
     * position 0 and limit len (say 700 of 1024), put copies 700 bytes and flip sets the copy's
     * limit to 700. The final rewind leaves buffer at position 0 for encodeFrame.
     */
    private void dispatchFrame(ByteBuffer buffer, int len, int sampleRate, int channels, int bitDepth) {
        ByteBuffer copyBuffer = ByteBuffer.allocate(buffer.capacity());
        // 编码和发送流分别使用不同的buffer
        buffer.rewind();
        copyBuffer.put(buffer);
        buffer.rewind();
        copyBuffer.flip();
        // The sink gets the same copy twice, once as a ByteBuffer and once as its backing array,
        // whose length is the full capacity with only len bytes valid.
        synchronized (lock) {
            if (frameSink != null) {
                frameSink.onFrame(copyBuffer, len, sampleRate, channels, bitDepth);
                frameSink.onFrame(copyBuffer.array(), len, sampleRate, channels, bitDepth);
            }
        }
    }

    protected AudioRecordEncoder() {
        super(null, null, false);
    }

    /**
     * Runs on the pooled audio thread. It opens an AudioRecord, then reads, dispatches and encodes
     * until the loop condition fails, and stops and releases the record on the way out.
     */
    private class RecordRunnable implements Runnable {
        /**
         * Despite its name, holds AudioRecord source constants, which are tried in this order
         * until one initializes.
         */
        private final int[] sampleRates = new int[]{MediaRecorder.AudioSource.MIC,
                MediaRecorder.AudioSource.DEFAULT,
                MediaRecorder.AudioSource.CAMCORDER,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.VOICE_RECOGNITION
        };

        @Override
        public void run() {

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            AudioRecord record = null;
            try {
                //缓冲区至少25600字节，不足时按1024向上取整后翻倍
                final int minBufferSize = AudioRecord.getMinBufferSize(audioSettings.getAudioSampleRate(), AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // Worked example: a minimum of 30000 bytes gives (30000/1024 + 1) * 1024 * 2 = 30
                // * 2048 = 61440; a minimum of 25600 or less keeps 25600.
                int bufferSize = 25600;
                if (bufferSize < minBufferSize) {
                    bufferSize = ((minBufferSize / 1024) + 1) * 1024 * 2;
                }
                // 依次尝试各音频源
                for (final int source : sampleRates) {
                    // A constructor that throws leaves record null here, because any earlier
                    // source either broke out of the loop or was reset to null; a record that
                    // builds but is not initialized is dropped in the same way.
                    try {
                        record = new AudioRecord(source, audioSettings.getAudioSampleRate(),
                                audioSettings.getBitDepth(), AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    } catch (final IllegalArgumentException ignored) {
                    } catch (SecurityException ignored) {
                    }
                    if ((record != null) && (record.getState() != AudioRecord.STATE_INITIALIZED)) {
                        record = null;
                    }
                    if (record != null) {
                        break;
                    }
                }
                // No source worked, so the task ends without touching the codec.
                if (record == null) {
                    Logger2.error(tag, "failed to initialize AudioRecord");
                    return;
                }
            } catch (Exception e) {
                Logger2.warn(tag, "AudioThread#run", e);
                return;
            }
            try {
                try {
                    // This return still passes through both finally blocks, so the record is
                    // released even when recording stopped before the task ran.
                    if (!recording) {
                        return;
                    }
                    // One direct 1024-byte buffer is reused for every read; read may return fewer
                    // bytes, zero, or a negative error code, and only positive counts are
                    // processed.
                    final ByteBuffer buf = ByteBuffer.allocateDirect(1024);
                    int readBytes;
                    SensitiveApiGuard.startRecording(record);
                    try {
                        // Pausing or stopping ends the loop, after which the codec is drained once
                        // more and the record released.
                        while (recording && !paused && !stopped) {
                            buf.clear();
                            readBytes = record.read(buf, 1024);
                            if (readBytes > 0) {
                                // Setting position and then flipping sets limit to readBytes and
                                // position to 0, so only the bytes just read are used; for
                                // example, readBytes 512 gives limit 512 in the 1024-byte buffer.
                                buf.position(readBytes);
                                buf.flip();
                                // This test runs outside the lock as a cheap pre-check;
                                // dispatchFrame repeats it under lock.
                                if (frameSink != null) {
                                    dispatchFrame(buf, readBytes,
                                            audioSettings.getAudioSampleRate(),
                                            audioSettings.getBitDepth(),
                                            AudioFormat.ENCODING_PCM_16BIT);
                                }
                                // Each chunk is stamped with currentTimeUs at the moment it is
                                // handed to the codec, not with a time from the record.
                                encodeFrame(buf, readBytes, currentTimeUs());
                                drainEncoder();
                            }
                        }
                        // One more drain after the loop collects output still pending from the
                        // last chunks.
                        drainEncoder();
                    } finally {
                        // The record is stopped in the inner finally and released in the outer
                        // one, in that order, even if a read or encode throws.
                        SensitiveApiGuard.stopRecording(record);
                    }
                } finally {
                    SensitiveApiGuard.releaseRecord(record);
                }
            } catch (Exception e) {
                Logger2.warn(tag, "AudioThread#run", e);
            }
        }
    }


    /**
     * Runs the same capture loop as RecordRunnable, but reaches settings, flags and the sink
     * through its encoder field and takes its source list from its own sampleRates array.
     */
    private class RecordThread extends Thread {
        AudioRecordEncoder encoder;
        private int[] sampleRates;

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            AudioRecord record = null;
            try {
                //缓冲区至少25600字节，不足时按1024向上取整后翻倍
                final int minBufferSize = AudioRecord.getMinBufferSize(encoder.audioSettings.getAudioSampleRate(), AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                int bufferSize = 25600;
                if (bufferSize < minBufferSize) {
                    bufferSize = ((minBufferSize / 1024) + 1) * 1024 * 2;
                }
                // 依次尝试各音频源
                for (final int source : sampleRates) {
                    try {
                        record = new AudioRecord(source, encoder.audioSettings.getAudioSampleRate(),
                                encoder.audioSettings.getBitDepth(), AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                    } catch (final IllegalArgumentException ignored) {
                    } catch (SecurityException ignored) {
                    }
                    if ((record != null) && (record.getState() != AudioRecord.STATE_INITIALIZED)) {
                        record = null;
                    }
                    if (record != null) {
                        break;
                    }
                }
                if (record == null) {
                    Logger2.error(encoder.tag, "failed to initialize AudioRecord");
                    return;
                }
            } catch (Exception e) {
                Logger2.warn(encoder.tag, "AudioThread#run", e);
                return;
            }

            try {
                try {
                    if (!encoder.recording) {
                        return;
                    }
                    final int size = 1024;
                    final ByteBuffer buf = ByteBuffer.allocateDirect(size);

                    int readBytes;
                    SensitiveApiGuard.startRecording(record);
                    try {
                        // This loop reads the flags of its encoder on each pass, so it stops only
                        // when they change on that instance.
                        while (encoder.recording && !encoder.paused && !encoder.stopped) {
                            // read audio data
                            buf.clear();
                            readBytes = record.read(buf, size);
                            if (readBytes > 0) {
                                // set audio data to encoder
                                buf.position(readBytes);
                                buf.flip();

                                if (encoder.frameSink != null) {
                                    encoder.dispatchFrame(buf, readBytes,
                                            encoder.audioSettings.getAudioSampleRate(),
                                            encoder.audioSettings.getBitDepth(),
                                            AudioFormat.ENCODING_PCM_16BIT);
                                }

                                encoder.encodeFrame(buf, readBytes, encoder.currentTimeUs());
                                encoder.drainEncoder();
                            }
                        }
                        encoder.drainEncoder();
                    } finally {
                        SensitiveApiGuard.stopRecording(record);
                    }
                } finally {
                    SensitiveApiGuard.releaseRecord(record);
                }
            } catch (Exception e) {
                Logger2.warn(encoder.tag, "AudioThread#run", e);
            }
        }
    }
}
