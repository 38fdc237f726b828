/*
 * Decodes the first audio track of a local file on a thread-pool thread, handing each decoded
 * chunk to a listener and, when asked, playing it through an AudioTrack. The constructor opens the
 * extractor and creates the codec; startDecode checks them, configures and starts the codec and
 * submits run. run moves samples from extractor to codec to output until end of stream, a stop
 * request or an interrupted pause. musicInfo.index controls restarts, and musicInfo.weight caps
 * the length of each pass. run releases the extractor, codec and track when its loop ends.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Params;
import com.valdanor.pdd_av_foundation.pdd_media_core.callback.AudioDataListener;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.File;
import java.nio.ByteBuffer;

public class AudioDecoder implements Runnable {

    /**
     * Set by stopDecode from another thread and read at the top of each decode iteration, hence
     * volatile.
     */
    protected volatile boolean stopRequested;
    /**
     * Checked under pauseLock at each iteration; while true, the decode thread blocks in
     * pauseLock.wait().
     */
    private volatile boolean paused;

    private MediaExtractor extractor;
    private MediaCodec codec;
    private AudioTrack audioTrack;
    private MediaFormat format;
    private boolean needPlay;
    private AudioDataListener listener;
    /**
     * label is the file path, index the loop setting and weight the length of each pass in
     * seconds.
     */
    private Params.Param musicInfo;
    /**
     * Remaining restarts, copied from musicInfo.index by startDecode and counted down at each end
     * of track.
     */
    private int loopCount;

    private Object pauseLock = new Object();
    private Object callbackLock = new Object();

    /**
     * Opens musicInfo.label and picks its first audio track. If that fails, the extractor, codec
     * or format stays unset and startDecode returns false.
     */
    public AudioDecoder(Params.Param musicInfo) {
        this.musicInfo = musicInfo;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(musicInfo.label);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat trackFormat = extractor.getTrackFormat(i);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    codec = MediaCodec.createDecoderByType(mime);
                    format = trackFormat;
                    break;
                }
            }
        } catch (Exception e) {
            Logger2.error("AudioDecoder", "open fail " + e);
            release();
        }
    }

    public boolean startDecode(boolean needPlay, final AudioDataListener listener) {
        if (musicInfo == null || TextUtils.isEmpty(musicInfo.label) || !new File(musicInfo.label).exists()) {
            Logger2.error("AudioDecoder", "startDecode fail musicInfo is null");
            return false;
        }
        if (this.format == null || codec == null || extractor == null) {
            Logger2.error("AudioDecoder", "startDecode fail format is null");
            return false;
        }
        Logger2.info("AudioDecoder", "startDecode:" + musicInfo.label + " needPlay:" + needPlay + " needLoop:" + musicInfo.index + " duration:" + musicInfo.weight);
        paused = false;
        stopRequested = false;
        this.needPlay = needPlay;
        loopCount = musicInfo.index;
        synchronized (callbackLock) {
            this.listener = listener;
        }

        // The AudioTrack is built before the codec is configured; if it cannot be made, everything
        // is released and no thread starts.
        if (this.needPlay) {
            audioTrack = createAudioTrack();
            if (audioTrack == null) {
                Logger2.error("AudioDecoder", "create audioTrack fail");
                release();
                return false;
            }
        }

        try {
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (Exception e) {
            Logger2.error("AudioDecoder", "startDecode mediacodec fail");
            return false;
        }
        // run must start only after codec.start(), because it immediately asks the codec for its
        // buffers.
        ThreadPoolManager.getInstance().execute(ThreadName.PlayerSdk, "ThreadPoolImpl#execute", this);
        return true;
    }

    public void stopDecode() {
        Logger2.info("AudioDecoder", "stopDecode");
        // Only requests the stop; the decode thread notices it at its next iteration and releases
        // the codec, extractor and track itself.
        synchronized (pauseLock) {
            stopRequested = true;
        }
        // Taking callbackLock waits for any callback in progress, so once this returns the
        // listener gets no further data.
        synchronized (callbackLock) {
            listener = null;
        }
    }

    /**
     * Nulls each field it frees, so parts already released are skipped if it runs again.
     */
    private void release() {
        Logger2.info("AudioDecoder", "release");
        try {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }

            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
        } catch (Exception e) {
            Logger2.warn("AudioDecoder", Log.getStackTraceString(e));
        }
    }

    private AudioTrack createAudioTrack() {
        AudioTrack audioTrack = null;

        if (format != null) {
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channel = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // Two or more channels are played as stereo; output is 16-bit PCM in streaming mode
            // with the smallest buffer the platform reports.
            int channelOut = channel >= 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelOut, AudioFormat.ENCODING_PCM_16BIT);

            Logger2.info("AudioDecoder", "createAudioTrack sample:%d channel:%d minBufferSize:%d", sampleRate, channel, minBufferSize);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    channelOut,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        } else {
            Logger2.error("AudioDecoder", "createAudioTrack fail audioFormat is null");
        }
        return audioTrack;
    }

    @Override
    public void run() {
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        ByteBuffer[] outputBuffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        if (needPlay && audioTrack != null) {
            audioTrack.play();
        }
        boolean isEOF = false;
        boolean inputDone = false;
        // First sample time in microseconds, as MediaExtractor reports it; used as the rewind
        // point and as the base for the elapsed position.
        long startMs = extractor.getSampleTime();
        long startClock = SystemClock.elapsedRealtime();
        while (!isEOF && !stopRequested) {
            synchronized (pauseLock) {
                if (paused) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
            // Once end of stream is queued, input stops, but the loop keeps draining output until
            // the codec returns a buffer flagged end of stream.
            if (!inputDone) {
                //获取可用的dsp buffer，参数为超时时间
                int sampleIndex = codec.dequeueInputBuffer(5000);
                if (sampleIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[sampleIndex];
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    // Position of the sample just read, in milliseconds since startMs.
                    long duration = (extractor.getSampleTime() - startMs) / 1000;

                    if (sampleSize < 0) {
                        // A negative readSampleData result means the track ran out. With index 0
                        // the file restarts forever; with index 2, loopCount goes 2, 1, 0 and the
                        // third end queues end of stream, so the file plays three times; a
                        // negative index ends after one pass.
                        if (musicInfo.index != 0 && loopCount-- <= 0) {
                            codec.queueInputBuffer(sampleIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            extractor.seekTo(startMs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        }
                    } else {
                        codec.queueInputBuffer(sampleIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                        // With weight 15, once a sample at 15000 ms or later has been queued the
                        // extractor rewinds to startMs, cutting each pass at about 15 seconds;
                        // these rewinds do not count down loopCount.
                        if (musicInfo.weight > 0 && duration >= musicInfo.weight * 1000) {
                            extractor.seekTo(startMs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            Logger2.debug("AudioDecoder", "need from head");
                        }
                    }
                }
            }

            int outputIndex = codec.dequeueOutputBuffer(info, 5000);
            // With the buffer-array codec API, the cached output array must be refreshed when the
            // codec swaps its buffers.
            if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            } else if (outputIndex != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED && outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Copies the decoded bytes out before the buffer goes back to the codec, so
                // neither the listener nor the AudioTrack holds codec memory.
                if (info.size > 0) {
                    ByteBuffer dataBuffer = outputBuffers[outputIndex];
                    byte[] chunk = new byte[info.size];
                    dataBuffer.get(chunk); // Read the buffer all at once
                    // Checked again inside callbackLock because stopDecode may clear listener
                    // between the two reads.
                    if (listener != null) {
                        synchronized (callbackLock) {
                            if (listener != null) {
                                listener.onAudioData(chunk, info.size);
                            }
                        }
                    }
                    if (needPlay && audioTrack != null) {
                        audioTrack.write(chunk, info.offset, info.offset + info.size); // AudioTrack write data
                    }
                    dataBuffer.clear();
                }
                codec.releaseOutputBuffer(outputIndex, false);
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Logger2.info("AudioDecoder", "BUFFER_FLAG_END_OF_STREAM");
                isEOF = true;
            }
        }
        // Runs on the decode thread after a normal end, a stop request or an interrupted wait, so
        // a finished decoder cannot be started again.
        release();
    }
}
