/*
 * Turns callbacks from a pluggable AudioCapture into RawFrame objects and delivers them through
 * the FrameSource base. setCapture installs a capture in a stopped state, and startCapture starts
 * it with the internal callback. stopCapture stops it and resets per-session state, so the next
 * session reports its first frame to the RecordMonitor again. The timing fields are zeroed while
 * holding a fair ReentrantLock.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio2;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.RecordMonitor;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.RawFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.source.FrameSource;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class AudioSource extends FrameSource<RawFrame> {
    private AudioCapture capture;
    protected volatile long lastCallbackTime;
    protected volatile long lastFrameTime;
    protected volatile long lastReadTime;
    protected volatile long lastStopTime;
    protected volatile long lastWriteTime;
    private RecordMonitor listener = null;
    private ReentrantLock lock = new ReentrantLock(true);
    private AtomicBoolean frameDelivered = new AtomicBoolean(false);
    private AudioDataCallback callback = new AudioDataCallback() {
        @Override
        public void onAudioData(ByteBuffer byteBuffer, int bufferLen, int sampleRate, int channelCount, int bytesPerSample, long timeNS) {
            // Runs on whatever thread the capture calls from, and signals before delivering so the
            // monitor learns of audio before the first frame arrives downstream.
            AudioSource.this.signalFirstFrame();
            RawFrame rawFrame = new RawFrame(byteBuffer, bufferLen, sampleRate, channelCount, bytesPerSample, timeNS);
            rawFrame.setReleased(true);
            AudioSource.this.deliver(rawFrame);
        }
    };

    private void signalFirstFrame() {
        // getAndSet lets only the first caller after a reset notify the monitor, even if several
        // threads race here.
        if (!this.frameDelivered.getAndSet(true)) {
            // Read once into a local so a concurrent setListener cannot change it between the null
            // check and the call.
            RecordMonitor recordMonitor = this.listener;
            if (recordMonitor != null) {
                recordMonitor.setHasAudioFrame(true);
            }
        }
    }

    public synchronized void setListener(RecordMonitor recordMonitor) {
        this.listener = recordMonitor;
    }

    public AudioCapture getCapture() {
        return this.capture;
    }

    public synchronized void setCapture(AudioCapture audioCapture) {
        Logger2.i("MediaRecorder#AudioSource", "setAudioCapture:" + audioCapture);
        // A different previous capture is stopped; passing the same instance skips this branch but
        // is still stopped below.
        if (this.capture != null && this.capture != audioCapture) {
            this.capture.stop();
        }
        // The incoming capture is stopped too, so it is always installed idle and startCapture
        // begins a fresh session.
        if (audioCapture != null) {
            audioCapture.stop();
        }
        this.capture = audioCapture;
    }

    public synchronized int startCapture() {
        Logger2.i("MediaRecorder#AudioSource", "startCapture");
        this.lock.lock();
        this.lastFrameTime = 0L;
        this.lock.unlock();
        // Throws NullPointerException if no capture was set; the capture's own status is passed
        // through, e.g. 0 from SystemAudioCapture on success.
        return this.capture.start(this.callback);
    }

    public synchronized AudioDataCallback getCallback() {
        return this.callback;
    }

    public synchronized void stopCapture() {
        Logger2.i("MediaRecorder#AudioSource", "stopCapture");
        this.capture.stop();
        this.frameDelivered.set(false);
        this.lock.lock();
        this.lastFrameTime = 0L;
        this.lastReadTime = 0L;
        this.lastWriteTime = 0L;
        this.lastCallbackTime = 0L;
        this.lastStopTime = 0L;
        this.lock.unlock();
    }
}
