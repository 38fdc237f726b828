/*
 * Supplies silent 16-bit PCM in place of a real recording, in one of two modes fixed at
 * construction by a feature switch. With the switch on, read paces each call by sleeping against a
 * running sample count and hands back a zeroed buffer, and no thread runs. With it off,
 * startCapture launches a producer thread that appends zero bytes to a shared buffer as wall-clock
 * time passes. Meanwhile read blocks on the same lock until enough bytes exist, then copies them
 * out and trims the buffer. The running flag gates every path, and stopCapture wakes any waiter
 * and joins the producer.
 */
package com.dratalix.audio.audioenginesdk.recorder;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.Arrays;

// 一个使用静音流mock的mCaptureMode
public class MuteAudioMorkCapture extends AudioCapture {
    private final static String TAG = "audio_engine_MuteCap";
    private int sampleRate;
    private int channels;
    /**
     * Microsecond start of the producer's clock; zero makes the next producer pass restart timing.
     */
    private long fistMuteAudioTime;
    /**
     * Bytes of silence the producer has accounted for since fistMuteAudioTime.
     */
    private long totalMuteAudioCount;
    /**
     * Volatile because the producer thread, readers and stopCapture check it from different
     * threads.
     */
    private volatile  boolean running;
    /**
     * Guards audioDataRemaining and the producer counters, and is the monitor both sides wait and
     * notify on.
     */
    private final Object lock = new Object();
    private byte[] audioDataRemaining;
    private Thread innerThread = null;
    private Thread muteAudioThread;
    /**
     * Read once here, so the mode cannot change for an existing instance.
     */
    private boolean mAbNewMuteCaptureData = FeatureSwitchShell.getInstance().getBoolean("ab_audio_engine_new_mute_capture_data_6400", true);

    /**
     * Millisecond time of the first paced read; zero marks it unset.
     */
    private long lastTimeStamp = 0;
    /**
     * Samples handed out by paced reads since start; reset with lastTimeStamp on stop.
     */
    private long totalSampleCount = 0;

    MuteAudioMorkCapture(AudioCaptureConfig config) {
        sampleRate = config.getSampleRate();
        channels = config.getChannels();
        audioDataRemaining = new byte[0];
    }

    @Override
    public CaptureMode getCaptureMode() {
        return CaptureMode.MUTE_AUDIO_MORK_CAPTURE;
    }

    @Override
    public boolean startCapture() {
        if (running) {
            return true;
        }

        Logger2.error(TAG, "startCapture ");
        running = true;

        // The paced mode needs no producer thread.
        if (mAbNewMuteCaptureData) {
            return true;
        }

        innerThread = ThreadPoolManager.getInstance().startTypeThread(ThreadName.AudioEngine, runnable);
        Logger2.info(TAG, "thread pool");
        return true;
    }

    @Override
    public void stopCapture() {
        if (!running) {
            return;
        }

        Logger2.error(TAG, "stopCapture start");
        running = false;

        // Clearing the pacing state makes the next start measure from its own first read.
        if (mAbNewMuteCaptureData) {
            totalSampleCount = 0;
            lastTimeStamp = 0;
            return;
        }
        // Wakes a read blocked in lock.wait and cuts short the producer's timed wait, so both see
        // running is false before the join.
        synchronized (lock) {
            lock.notifyAll();
        }
        try {
            innerThread.join();
            innerThread = null;
        } catch (InterruptedException e) {
            Logger2.warn(TAG, " join exeption", e);
        }

        Logger2.error(TAG, "stopCapture finish");
    }

    @Override
    public int read(byte[] buf, int offset, int size) {

        if (!running) {
            return 0;
        }

        if (mAbNewMuteCaptureData) {
            // Bytes to samples per channel at two bytes each: 3840 bytes in stereo is 960 samples.
            int sourceSampleCount = (size / channels) / 2;
            // 要接收到这么多sourceSampleCount个sample所需要等待的时间
            long sleepTime =  size * 1000 / sampleRate;
            long timestamp = getPTSUs() / 1000;

            if (lastTimeStamp == 0){
                lastTimeStamp = timestamp;
            }

            totalSampleCount += sourceSampleCount;
            long timediff =  totalSampleCount * 1000 / sampleRate;

            // Compares time since the first paced read with the duration of all samples handed
            // out; at 48000 Hz, 960 samples add 20 ms. While output is ahead of the clock the
            // sleep doubles (3840 bytes gives 80, then 160 ms); once the clock catches up it drops
            // to 2 ms.
            if (timestamp - lastTimeStamp < timediff) {
                sleepTime *= 2;
            } else {
                sleepTime = 2;
            }

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Zeroes every element of buf and reports size bytes read.
            Arrays.fill(buf, (byte) 0);
            return size;
        }

        synchronized (lock) {
            // The loop absorbs spurious wakeups and exits once enough bytes are buffered or
            // capture stops.
            while (running && audioDataRemaining.length < size) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Logger2.warn(TAG, " read get exeption", e);
                    return -1;
                }
            }
            // Stopped with too little buffered: returns 0 rather than a partial chunk.
            if (audioDataRemaining.length < size) {
                return 0;
            }
            System.arraycopy(audioDataRemaining, 0, buf, offset, size);
            removeReadAudioData(size);
            // Wakes the producer if it is parked in its timed wait.
            lock.notifyAll();
            return size;
        }
    }

    @Override
    public void release() {
        stopCapture();
    }

    /**
     * Called with the lock held. The buffer is capped at five seconds of 16-bit audio, 960000
     * bytes at 48000 Hz stereo. Past that the new chunk is dropped and the producer counters
     * reset, so its next pass restarts timing.
     */
    private void appendAudioData(byte[] mAudioArr) {
        int newSize = mAudioArr.length + audioDataRemaining.length;
        if (newSize > 5 * sampleRate * channels * 2) {
            Logger2.info(TAG, "newSize is :" + newSize);
            fistMuteAudioTime = 0;
            totalMuteAudioCount = 0;
        } else {
            byte[] newAudioData = new byte[newSize];
            System.arraycopy(audioDataRemaining, 0, newAudioData, 0, audioDataRemaining.length);
            System.arraycopy(mAudioArr, 0, newAudioData, audioDataRemaining.length, mAudioArr.length);
            audioDataRemaining = newAudioData;
        }
    }

    /**
     * Needs size no larger than the buffered length, which read checks first.
     */
    private void removeReadAudioData(int size) {
        int newSize = audioDataRemaining.length - size;
        byte[] newAudioData = new byte[newSize];
        System.arraycopy(audioDataRemaining, size, newAudioData, 0, newSize);
        audioDataRemaining = newAudioData;
    }

    private long getPTSUs() {
        // Microseconds from the monotonic clock; only differences between calls carry meaning.
        long result = System.nanoTime() / 1000L;
        return result;
    }

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            fistMuteAudioTime = 0;
            totalMuteAudioCount = 0;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (running) {
                synchronized (lock) {
                    byte[] audioData;
                    // One hundredth of a second of 16-bit audio: 48000 Hz stereo gives 1920 bytes.
                    int newSize100ms = sampleRate * channels * 2 / 100;
                    if (fistMuteAudioTime == 0) {
                        fistMuteAudioTime = getPTSUs();
                        audioData = new byte[newSize100ms];
                    } else {
                        long timeOffset = getPTSUs() - fistMuteAudioTime;
                        // Total bytes that should exist by now: 0.5 s at 48000 Hz stereo is 96000.
                        long needMuteAudioCount = (long) (timeOffset / 1000000f * sampleRate * channels * 2);
                        if (needMuteAudioCount < newSize100ms) {
                            // Below the threshold the loop retries at once without waiting.
                            continue;
                        }
                        // Appends only the shortfall since the last pass, then records the new
                        // total.
                        audioData = new byte[(int) (needMuteAudioCount - totalMuteAudioCount)];
                        Arrays.fill(audioData, (byte) 0);
                        totalMuteAudioCount = needMuteAudioCount;
                    }
                    appendAudioData(audioData);
                    lock.notifyAll();
                    try {
                        // The short timed wait releases the lock so a reader can take data between
                        // passes.
                        lock.wait(1);
                    } catch (InterruptedException e) {
                        Logger2.warn(TAG, " get exeption", e);
                        // Interruption ends the producer by clearing running.
                        running = false;
                    }
                }
            }
        }
    };
}
