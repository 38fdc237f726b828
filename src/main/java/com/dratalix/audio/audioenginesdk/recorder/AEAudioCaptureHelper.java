/*
 * Captures microphone PCM on a dedicated audio thread and passes each frame through software echo
 * cancellation, muting and optional mixing with another audio source. It then hands the frame to
 * the session or to the caller's listener with a microsecond timestamp. start() sets up headset
 * and Bluetooth monitoring, the echo processor and the mixer before it launches the thread, and
 * stop() waits for that thread to finish before releasing them. The capture thread can swap the
 * real recorder for a mute capture source while running, and it pads the timeline with silent
 * frames when it switches back.
 */
package com.dratalix.audio.audioenginesdk.recorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.dratalix.audio.audioenginesdk.AEAudioMixer;
import com.dratalix.audio.audioenginesdk.devicemgr.AudioDeviceEventReceiver;
import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Its fields are shared between the caller's thread and the capture thread; mSync guards the mode
 * switch and the start/stop handshake.
 */
public class AEAudioCaptureHelper implements AudioDeviceEventReceiver.DeviceEventListener, IAudioCaptureHelper{
    private static final String TAG = "audio_engine_capture";
    private static final float MAX_LOST_MUTE_AUDIO_SEC = 10.0f; // 每场推流连接情况下，允许通过 AudioMute方案发送最长的时间

    /**
     * Software echo cancellation is on for every frame, because nothing in this class sets the
     * flag to false.
     */
    private boolean mIsABUseSoftAec = true;
    /**
     * Hardware echo cancellation needs both mOpenHwAec and either this switch or the experiment
     * key checked in __GenAudioCapture.
     */
    private boolean mIsABOpenHwAec = FeatureSwitchShell.getInstance().getBoolean("ab_live_link_audio_engine_3a_hw_aec", false);
    private boolean mIsABAudioCommon = FeatureSwitchShell.getInstance().getBoolean("ab_audio_engine_audio_common_6240",true); // 标识是否是AEC通路兼容修改
    private boolean mAbSendSilentData = FeatureSwitchShell.getInstance().getBoolean("ab_audio_engine_audio_send_silent_data_6260",true);
    private boolean mAbNewMuteCaptureData = FeatureSwitchShell.getInstance().getBoolean("ab_audio_engine_new_mute_capture_data_6400",true);
    private boolean mAbFixSwitchCaptureAec = FeatureSwitchShell.getInstance().getBoolean("ab_audio_engine_fix_aec_6410",true);
    private AudioCapture audioCapture;
    private AudioAECProcess mAecProcess;
    private boolean bloothConnected_ ;
    private boolean headsetPlugged_ ;
    private AudioDeviceEventReceiver audioDeviceEventReceiver_ = null;
    private SafeHandler pddHandler_ = HandlerBuilder.createWrapper(ThreadBiz.AVSDK);

    private AudioCaptureHelperListener mCaptureListener = null;
    /**
     * Lock that serialises capture-mode changes against the capture loop, and also serves as the
     * monitor stop() waits on until the thread signals its exit.
     */
    private Object mSync = new Object();
    /**
     * One direct buffer sized to a single AAC frame is reused by every delivery path, and it is
     * rewound before and after each put so that each consumer sees the data from position 0.
     */
    private ByteBuffer mPcmByteBuffer;
    private AEAudioMixer mAudioMixer;
    /**
     * Both 4192-byte buffers are larger than the 4096-byte frame that two channels produce, so a
     * full frame fits.
     */
    private byte[] mixedAudio = new byte[4192];
    // 其他音频来源的数据
    private byte[] mixedOtherAudio = new byte[4192];

    private long firstMuteAudioTime; //进入MuteAudio的时间起点
    private long startSendMuteAudioTime; // 因switchMuteAudio造成的AudioCapture耗时开始时间
    private long finishSendMuteAudioTime; // 因switchMuteAudio造成的AudioCapture耗时结束时间
    private boolean mMute;
    // 是否采用音视频同一时间基
    private boolean mIsUseAVSameTimeBase = false;

    private boolean mOpenHwAec = false;

    /**
     * The session gets the sample rate and channel count before anything else, so that
     * session-side processing matches this capture format.
     */
    public AEAudioCaptureHelper(AudioConfiguration audioConfiguration, AudioCaptureHelperListener captureListener) {
        AudioEngineSession.shareInstance().setAudioConfig(audioConfiguration.getFrequency(), audioConfiguration.getChannelCount());
        this.mAudioConfiguration = audioConfiguration;
        mIsUseAVSameTimeBase = audioConfiguration.isUseAVSync();
        mAecProcess = new AudioAECProcess();
        this.mCaptureListener = captureListener;
        // Two bytes per 16-bit sample, so mono gives 1*1024*2 = 2048 bytes per frame and stereo
        // gives 4096.
        sizesPerAACFrame = ( mAudioConfiguration.getChannelCount() * SAMPLES_PER_FRAME ) * 2;
        mPcmByteBuffer = ByteBuffer.allocateDirect(sizesPerAACFrame);
        Logger2.info(TAG, "is use av sync timebase " + mIsUseAVSameTimeBase);
    }

    private AudioConfiguration mAudioConfiguration;

    private static final int SAMPLES_PER_FRAME = 1024;                                // AAC, samples/frame/channel
    private final int sizesPerAACFrame; //  pcm聚合给aac编码器的buffer长度

    /**
     * This is the requested mode; the capture thread compares it with the live capture's mode at
     * every loop pass and switches when they differ.
     */
    private AudioCapture.CaptureMode mCaptureMode = AudioCapture.CaptureMode.SYSTEM_AUDIO_CAPTURE;

    public boolean prepare() throws IOException {
        Logger2.info(TAG, "prepare audio capture");
        Log.i(TAG, "prepare");
        return true;
    }

    @Override
    public void flush() {

    }

    /**
     * Written by start/stop and read by the capture loop, and volatile so the loop sees stop()'s
     * write without holding the lock.
     */
    private volatile boolean mIsCapturing;
    protected volatile boolean mStopCapture = false;

    // 获取自增长时间戳
    @Override
    public long getPTSUs() {
        // In mute mode with the new-data switch off, timestamps are synthesised from the number of
        // silent bytes sent rather than taken from the clock.
        if(audioCapture.getCaptureMode() == AudioCapture.CaptureMode.MUTE_AUDIO_MORK_CAPTURE){
            if(mAbNewMuteCaptureData){
                //使用实时时间戳
                return SystemClock.elapsedRealtimeNanos() / 1000;
            }
            // 使用mute audio时，重新计时
            if(firstMuteAudioTime == 0){
                // The first call after a reset anchors the timeline at the current time in
                // microseconds.
                firstMuteAudioTime = SystemClock.elapsedRealtimeNanos() / 1000;
                Log.d(TAG, " firstMuteAudioTime : " + firstMuteAudioTime);
                return firstMuteAudioTime;
            }
            // 以进入mute的时间为起点，加上已发送静音数据的时长
            return firstMuteAudioTime + (long) (getTotalSendMuteTime() * 1000 * 1000);
        } else {
            return SystemClock.elapsedRealtimeNanos() / 1000;
        }
    }

    /**
     * Compares wall time since the switch to mute with the audio time actually sent; a drift
     * beyond MAX_LOST_MUTE_AUDIO_SEC returns false, and otherwise, or outside mute mode, it
     * returns true.
     */
    private boolean checkSendMuteAudioTime(){
        if(audioCapture.getCaptureMode() == AudioCapture.CaptureMode.MUTE_AUDIO_MORK_CAPTURE
                && startSendMuteAudioTime != 0){
            float totalMuteTime = getTotalSendMuteTime();
            //使用真实时间戳 与 发送及数据时候的静音实际时间进行校验
            float totalRealTime = (SystemClock.elapsedRealtimeNanos() / 1000 - startSendMuteAudioTime) / (1000f * 1000);

            // For example, 25 s of real time with 14 s of silence sent gives a drift of 11 s,
            // which is over the 10 s limit.
            float dTime = totalRealTime - totalMuteTime;
            if(dTime > MAX_LOST_MUTE_AUDIO_SEC) {
                Logger2.error(TAG, "send mute audio time is not enough, so pls disconnect the push ");
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    private long totalSendMuteAudioFrameCount; // switchMuteAudio，对应接收到的recorder数据的真实帧总数

    /**
     * The counter holds bytes, not frames, so it is divided by bytes per second: 44100 Hz mono is
     * 88200 bytes/s, which makes 2048 bytes equal to about 0.023 s.
     */
    private float getTotalSendMuteTime(){
        return (0.0f + totalSendMuteAudioFrameCount) /
                ((mAudioConfiguration.getFrequency() * mAudioConfiguration.getChannelCount() * 2));
    }

    /**
     * Runs on the capture thread under mSync whenever the requested mode differs from the live
     * one, and returns false only when the replacement capture fails to start.
     */
    private boolean changeCaptureMode(){
        // Real recorder to mute source: the timing counters are reset and the switch start time is
        // recorded before the new source is created.
        if(audioCapture.getCaptureMode() == AudioCapture.CaptureMode.SYSTEM_AUDIO_CAPTURE){
            //  这个时候同时做重置mute相关计时，将时间基重置
            __ResetMuteData();
            // 记录下来即将AudioCapture开始出数据了
            startSendMuteAudioTime = SystemClock.elapsedRealtimeNanos() / 1000;
            Logger2.info(TAG, "audio mute capture start time = " + startSendMuteAudioTime);
            // The old capture is stopped and released first so that only one source owns the
            // device, and the far-end cache and echo processor are rebuilt so stale reference
            // audio is not reused.
            audioCapture.stopCapture();
            audioCapture.release();
            AudioEngineSession.shareInstance().farCacheDataFlus();
            mAecProcess = null;
            mAecProcess = new AudioAECProcess();
            // __GenAudioCapture builds the new source from mCaptureMode, which now names the mute
            // mode.
            __GenAudioCapture();
            if(!audioCapture.startCapture()){
                __ResetMuteData();
                return false;
            }
        } else {
            // Mute source back to the real recorder: with the switch off, the recorder restarts
            // before the gap is filled; with it on, it restarts after the fill.
            audioCapture.stopCapture();
            audioCapture.release();
            if(!mAbFixSwitchCaptureAec){
                AudioEngineSession.shareInstance().farCacheDataFlus();
                mAecProcess = null;
                mAecProcess = new AudioAECProcess();
                __GenAudioCapture();
                if(!audioCapture.startCapture()){
                    __ResetMuteData();
                    return false;
                }
            }
            //  2、记录下来即将AudioCapture停止出数据了,同时记录本次耗时
            finishSendMuteAudioTime = SystemClock.elapsedRealtimeNanos() / 1000;
            // The gap is the real time spent in mute mode minus the audio time already sent, both
            // in seconds.
            Logger2.info(TAG, "audio mute capture finish time = " + finishSendMuteAudioTime);
            //  3、根据耗时与已发送数据的时长计算需要补位的时长
            // 相差值
            float fillupTime = (finishSendMuteAudioTime - startSendMuteAudioTime) / (1000f * 1000)
                    - getTotalSendMuteTime();
            // Fresh arrays are zero-filled, so every padding frame is silence.
            byte[] fillupPCMBytes = new byte[sizesPerAACFrame];
            byte[] mixFillupPCMBytes = new byte[sizesPerAACFrame];

            // 用静音帧补齐缺少的时长
            while (fillupTime > 0 && fillupTime < MAX_LOST_MUTE_AUDIO_SEC){
                Logger2.info(TAG, "need to fill up sizes fillupTime = " + fillupTime);
                // Padding goes through the normal frame path with the mute flag set, so it reaches
                // the same listeners with clock-based timestamps.
                processCaptureFrame(fillupPCMBytes, sizesPerAACFrame, mixFillupPCMBytes, true);
                // 每次写入补位数据后减去对应时长
                fillupTime -= 1024.0 / mAudioConfiguration.getFrequency();
            }

            // Here the recorder and echo processor are recreated only after padding, and the
            // far-end cache and echo state are reset once the new capture is running.
            if(mAbFixSwitchCaptureAec){
                mAecProcess = null;
                mAecProcess = new AudioAECProcess();
                __GenAudioCapture();
                if(!audioCapture.startCapture()){
                    __ResetMuteData();
                    return false;
                }
                AudioEngineSession.shareInstance().farCacheDataFlus();
                mAecProcess.resetAecProcess();
            }

        }

        return true;
    }

    /**
     * Clears all timing anchors, so the next mute period starts its timeline and byte count from
     * zero.
     */
    private void __ResetMuteData(){
        startSendMuteAudioTime = 0;
        finishSendMuteAudioTime = 0;
        firstMuteAudioTime = 0;
        totalSendMuteAudioFrameCount = 0;
    }

    private Thread innerThread = null;
    /**
     * Runs the same body as threadRunnable; start() itself launches threadRunnable through the
     * thread pool.
     */
    private class AudioThread extends Thread {
        @Override
        public void run() {
            threadRunnable.run();
        }
    }

    /**
     * Capture loop body: build and start the capture, read and process frames until mIsCapturing
     * clears, then always stop and release the capture and signal waiters.
     */
    private Runnable threadRunnable = new Runnable() {
        @Override
        public void run() {
            // Urgent audio priority lowers the risk of the recorder buffer overrunning between
            // reads.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            __ResetMuteData();
            __GenAudioCapture();
            Log.d(TAG, "run()");
            // The session learns whether the device opened: 0 on success, -1 on failure.
            if (audioCapture.startCapture()) {
                AudioEngineSession.shareInstance().deviceError(0);
                try {
                    if (mIsCapturing) {
                        int readBytes = 0;
                        // Working buffers are sized to one AAC frame so each successful read can
                        // fill a whole encoder frame.
                        byte [] readMono = new byte[sizesPerAACFrame];
                        byte [] processMono = new byte[sizesPerAACFrame];
                        try {
                            while (mIsCapturing) {
                                synchronized (mSync) {
                                    // Mode changes are applied between reads, under the same lock
                                    // enableMuteAudioMorkCapture takes, so a request is never half
                                    // applied; a failed switch ends the loop.
                                    if(!(mCaptureMode == audioCapture.getCaptureMode()) ) {
                                        if(!changeCaptureMode()){
                                            Logger2.error(TAG, "change capture mode failed, capture mode = " + mCaptureMode);
                                            break;
                                        }
                                    }
                                }
                                // Both buffers are cleared so that a short read or an unchanged
                                // AEC output never carries the previous frame's samples.
                                Arrays.fill(readMono, (byte) 0);
                                Arrays.fill(processMono, (byte) 0);
                                // readBytes may be less than a full frame, and only that many
                                // bytes are processed.
                                readBytes = audioCapture.read(readMono, 0, sizesPerAACFrame);
                                if(readBytes > 0){
                                    processCaptureFrame(readMono,readBytes,processMono,
                                            audioCapture.getCaptureMode() == AudioCapture.CaptureMode.MUTE_AUDIO_MORK_CAPTURE);
                                } else {
                                    // On a failed or empty read, a full silent frame keeps the
                                    // timeline moving, and the 50 ms sleep stops the loop from
                                    // spinning. With the switch off, the loop simply reads again.
                                    if(mAbSendSilentData){
                                        Logger2.error(TAG, "audio capture error readBytes len:" + readBytes);
                                        // 发送空的静音数据
                                        processCaptureFrame(readMono,sizesPerAACFrame,processMono,true);
                                        Thread.sleep(50);
                                    }
                                }
                            }
                        } catch (Exception e){
                            Logger2.error(TAG, "audio process error: "+e.getMessage());
                            e.printStackTrace();
                        } finally {
                            // Capture stops whether the loop ended normally, broke on a
                            // mode-switch failure, or threw.
                            Logger2.error(TAG, "stopCapture");
                            audioCapture.stopCapture();
                        }
                    }
                } finally {
                    Logger2.info(TAG, "release");
                    audioCapture.release();
                }
            } else {
                AudioEngineSession.shareInstance().deviceError(-1);
                Logger2.error(TAG, "failed to initialize AudioRecord");
            }
            // Signals stop(), which is blocked in mSync.wait(), and clears the thread reference so
            // a later start() can launch a new thread.
            synchronized (mSync) {
                Log.d(TAG,"AudioThread stop");
                mSync.notifyAll();
                innerThread = null;
            }
        }
    };

    /**
     * 处理一帧采集数据：回声消除、静音、混音并分发
     * @param audio 采集到的数据
     * @param len 数据长度
     * @param srcMute 回声消除处理后的数据
     * @param useMuteMode 是否按静音数据输出
     */
    private void processCaptureFrame(byte[] audio,int len,byte[] srcMute,boolean useMuteMode){
        // The AEC output is written to srcMute and copied back into audio only when it covers
        // exactly len bytes; a partial result is logged and the raw capture is kept.
        if (mIsABUseSoftAec) {
            int ret = mAecProcess.process(audio, srcMute, len, mAudioConfiguration.getFrequency(), mAudioConfiguration.getChannelCount(), AudioEngineSession.shareInstance().getOpenAEC());
            if (ret > 0) {
                if (ret != len) {
                    Logger2.info(TAG, "retLen = " + ret + "readbytes: " + len);
                } else {
                    for (int i = 0; i < len; i++) {
                        audio[i] = srcMute[i];
                    }
                }
            }
        }

        // Muting zeroes both buffers after AEC, so the echo processor still sees the real signal
        // but nothing audible is delivered.
        if (mMute || useMuteMode){
            Arrays.fill(audio, (byte) (0));
            Arrays.fill(srcMute, (byte) (0));
        }

        // In link-live mode the frame is also handed to the session as an output frame at 2 bytes
        // per sample.
        if (AudioEngineSession.shareInstance().getLinkLiveMode()) {
            AudioEngineSession.shareInstance().putOutputAudioFrame(ByteBuffer.wrap(audio), len, mAudioConfiguration.getFrequency(),
                    mAudioConfiguration.getAudioChannel(), 2);
        }

        // 获取外部录制的音频
        boolean hasOther = AudioEngineSession.shareInstance().getOtherSourceAudioData(mixedOtherAudio, len);

        // When the audio-common switch is on, mixing is needed, another source has data and the
        // mode is not link live, this step delivers nothing, and the mixed block below sends the
        // data instead. With a listener present, delivery is left to __CaptureFrameCallbackHandle.
        if(mIsABAudioCommon && !AudioEngineSession.shareInstance().getLinkLiveMode() && AudioEngineSession.shareInstance().getNeedMixRenderData() && hasOther){

        } else {
            if(mCaptureListener != null){
                // 返回给调用方
            } else {
                // Without a listener, the processed frame goes to the session as original data
                // with a fresh timestamp.
                mPcmByteBuffer.rewind();
                mPcmByteBuffer.put(audio, 0, len);
                AudioEngineSession.shareInstance().onDataOri(mPcmByteBuffer, len, getPTSUs());
                mPcmByteBuffer.rewind();
            }
        }

        // Audio from the other source is fed to the echo processor as render reference only while
        // AEC is open.
        if (hasOther && AudioEngineSession.shareInstance().getOpenAEC()) {
            mAecProcess.renderData(mixedOtherAudio, len, mAudioConfiguration.getFrequency(), mAudioConfiguration.getChannelCount());
            // todo:合并两路参考信号
        } else {
            AudioEngineSession.shareInstance().getOpenAEC();
        }

        if (hasOther && AudioEngineSession.shareInstance().getNeedMixRenderData()) {
            // The microphone goes to mixer input 0 and the other source to input 1, and the mixed
            // result is read into mixedAudio.
            mAudioMixer.probeAudioData(ByteBuffer.wrap(audio), len, 0, mAudioConfiguration.getChannelCount());
            mAudioMixer.probeAudioData(ByteBuffer.wrap(mixedOtherAudio), len, 1, mAudioConfiguration.getChannelCount());
            mAudioMixer.getMixerData(ByteBuffer.wrap(mixedAudio), len);
            __CaptureFrameCallbackHandle(mixedAudio, len, getPTSUs());
            if(mCaptureListener == null){
                mPcmByteBuffer.rewind();
                mPcmByteBuffer.put(mixedAudio, 0, len);
                // Under the audio-common switch and outside link-live mode, mixed audio is
                // reported as original data; otherwise it is reported as mixed.
                if(mIsABAudioCommon && !AudioEngineSession.shareInstance().getLinkLiveMode()){
                    AudioEngineSession.shareInstance().onDataOri(mPcmByteBuffer, len, getPTSUs());
                } else {
                    AudioEngineSession.shareInstance().onDataMixed(mPcmByteBuffer, len, getPTSUs());
                }
                mPcmByteBuffer.rewind();
            }
        } else {
            // With no other source, or no mixing requested, the frame itself is delivered, and it
            // is also reported as mixed when mixing is requested so the session's mixed stream
            // continues.
            __CaptureFrameCallbackHandle(audio, len, getPTSUs());
            if(AudioEngineSession.shareInstance().getNeedMixRenderData() && mCaptureListener == null){
                mPcmByteBuffer.rewind();
                mPcmByteBuffer.put(audio, 0, len);
                AudioEngineSession.shareInstance().onDataMixed(mPcmByteBuffer, len, getPTSUs());
                mPcmByteBuffer.rewind();
            }
        }

        // 如果是采用Mute的模式，就需要设置成从AudioMuteMode转为AudioRecorderMode的过渡, 即计算这些AudioMute的Mode所需要补位的音频时间戳
        if(audioCapture.getCaptureMode() == AudioCapture.CaptureMode.MUTE_AUDIO_MORK_CAPTURE){
            // Byte counts are only accumulated in mute mode; getTotalSendMuteTime turns them into
            // seconds for the timestamps and the padding.
            totalSendMuteAudioFrameCount += len;
        }
    }

    /**
     * Delivers to the listener through the shared direct buffer, so a listener that keeps the
     * buffer after onData returns sees it overwritten by the next frame.
     */
    private void __CaptureFrameCallbackHandle(byte[] audio, int len, long presentationTimeUs) {
        if(mCaptureListener != null){
            // 放回给调用方
            mPcmByteBuffer.rewind();
            mPcmByteBuffer.put(audio, 0, len);
            mCaptureListener.onData(mPcmByteBuffer,len,presentationTimeUs);
            mPcmByteBuffer.rewind();
        }
    }

    @Override
    public void start() {
        // Resets the mute byte count so that a restart does not inherit padding time from an
        // earlier session.
        totalSendMuteAudioFrameCount = 0;
        // Headset state has to be known before AEC init, which takes the combined
        // headset-or-Bluetooth flag.
        headsetBluetoothInit(AudioEngineSession.shareInstance().getEngineContext());
        mAecProcess.init( mAudioConfiguration.getFrequency(),
                mAudioConfiguration.getChannelCount(), AudioEngineSession.shareInstance().getLinkLiveMode(),
                headsetPlugged_ | bloothConnected_);
        AudioEngineSession.shareInstance().setAecProcess(mAecProcess);
        mAudioMixer = new AEAudioMixer(mAudioConfiguration.getFrequency(), mAudioConfiguration.getChannelCount());

        synchronized (mSync) {
            // The thread is only launched when none is running, so a repeated start() does not
            // create a second capture loop.
            if(innerThread == null){
                mIsCapturing = true;
                mStopCapture = false;
                innerThread =  ThreadPoolManager.getInstance().startTypeThread( ThreadName.AudioEngine, threadRunnable);
                Logger2.info(TAG,"thread pool");
            }
            // Wakes any thread that is waiting on mSync.
            mSync.notifyAll();
        }
        Log.i(TAG, "start");
    }

    @Override
    public void start(AudioConfiguration configuration, boolean hwAc) {
        Logger2.info(TAG,  "start hwAc:"+hwAc);
        mOpenHwAec = hwAc;
        start();
    }

    @Override
    public void stop() {
        Logger2.info(TAG,  "stop");
        synchronized (mSync) {
            // An early return means nothing is released when capture is not running.
            if (!mIsCapturing) {
                return;
            }
            try {
                // Clearing the flag first lets the loop exit; wait() releases mSync so that the
                // loop can take it for its mode check and later for its final notify.
                mIsCapturing = false;
                long start = SystemClock.elapsedRealtime();
                if(innerThread != null){
                    mSync.wait();
                    innerThread = null;
                }
                long stop = SystemClock.elapsedRealtime() - start;
                Logger2.info(TAG,  "stop" + " cost: " + stop);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Device monitoring, the AEC and the mixer are released only after the capture thread has
        // finished using them.
        releaseHeadsetBluethoothResource();
        AudioEngineSession.shareInstance().setAecProcess(null);
        mAecProcess.releaseRes();
        mAudioMixer.releaseMixer();
    }


    @Override
    public void release() {
        // Resets the session's capture scene and frees the mixer; the capture thread is neither
        // signalled nor waited for here.
        AudioEngineSession.shareInstance().setAeCapturingSceneForce(0);
        innerThread = null;
        if(mAudioMixer != null){
            mAudioMixer.releaseMixer();
            mAudioMixer =  null;
        }
        Logger2.info(TAG, "release audio recorder");
        Log.i(TAG, "release");
    }

    /**
     * 构造AudioCapture对象，语音采集的时候初始化该对象
     */
    private void __GenAudioCapture(){
        // AEC or link-live mode forces mOpenHwAec on, and this persists for later captures and for
        // hasOpenHwAec().
        if(AudioEngineSession.shareInstance().getOpenAEC() || AudioEngineSession.shareInstance().getLinkLiveMode()){
            mOpenHwAec = true;
            Logger2.info(TAG, "open aec or link live mode");
        }
        // The result is hardware AEC only when mOpenHwAec is set and either the experiment value
        // is "1" or the hardware switch is on.
        boolean hwAec = mOpenHwAec; // 硬件回声消除开关，默认关闭(使用软件回声消除)
        String hwAecExp = AudioEngineSession.shareInstance().getExperimentKeyValue("audio_engine_knock_open_hw_exp", "0");
        Logger2.info(TAG, "audio_engine_knock_open_hw_exp:" + hwAecExp);

        if (mOpenHwAec && hwAecExp.equals("1")) {
            Logger2.info(TAG, "audio_engine_knock_open_hw_exp: true");
            hwAec = true;
        } else if (mOpenHwAec && !mIsABOpenHwAec) {
            hwAec = false;
        }
        Logger2.info(TAG, "mCaptureMode : "  +  mCaptureMode + ",openHwAec:" + hwAec);
        // The session's device manager is opened with both flags matching the hardware AEC choice,
        // before the capture is created.
        if (hwAec) {
            AudioEngineSession.shareInstance().openDeviceMgr(true, true);
        } else {
            AudioEngineSession.shareInstance().openDeviceMgr(false, false);
        }


        // The capture is built from the requested mode, so the same call produces either the
        // recorder or the mute source.
        audioCapture = AudioCapture.createAudioCapture(mCaptureMode,
                new AudioCapture.AudioCaptureConfig(mAudioConfiguration.getFrequency(),
                        mAudioConfiguration.getChannelCount(),mAudioConfiguration.getAudioChannel(), hwAec));
    }


    @Override
    public void setMute(boolean mute) {
        Logger2.info(TAG,"set mute:" + mute);
        // Read by the capture thread at every frame, so it takes effect from the next processed
        // frame.
        mMute = mute;
    }

    @Override
    public boolean isMute(){
        return mMute;
    }

    @Override
    public boolean hasOpenHwAec() {
        return mOpenHwAec;
    }

    @Override
    public void reStartAudio(boolean hwAc) {
        Logger2.info(TAG,  "reStartAudio:" + hwAc);
        // Restarting is skipped when the hardware AEC flag already matches, so no audio is
        // interrupted.
        if(hasOpenHwAec() == hwAc){
            Logger2.warn(TAG,  "no need to reStartAudio current: " + hwAc);
            return;
        }
        mOpenHwAec = hwAc;
        // stop() waits for the thread to end, and then start() rebuilds everything with the new
        // flag.
        stop();
        start();
    }

    @Override
    public void enableMuteAudioMorkCapture(boolean enableMuteAudioMorkCapture) {
        Logger2.info(TAG, "enableMuteAudioMorkCapture enable: " +enableMuteAudioMorkCapture);
        // Only records the request; the capture thread performs the actual switch at its next loop
        // pass.
        synchronized(mSync){
            if (enableMuteAudioMorkCapture) {
                mCaptureMode = AudioCapture.CaptureMode.MUTE_AUDIO_MORK_CAPTURE;
            } else {
                mCaptureMode = AudioCapture.CaptureMode.SYSTEM_AUDIO_CAPTURE;
            }
        }
    }

    //------------- 监听蓝牙、耳机插拔 ----------------
    private void headsetBluetoothInit(Context context) {
        Logger2.info(TAG, "headsetBluetoothInit");
        if (context == null) {
            return;
        }

        // A receiver that already exists means monitoring is running, and the current flags are
        // kept.
        if (audioDeviceEventReceiver_ != null) {
            return;
        }

        headsetPlugged_ = isWiredHeadsetPluged(context);
        bloothConnected_ = isBluetoothAvailable();
        audioDeviceEventReceiver_ = new AudioDeviceEventReceiver(this);
        audioDeviceEventReceiver_.init(context, pddHandler_);

        Logger2.info(TAG, "init finished,headset:" + (headsetPlugged_ ? "pluged" : "removed") + ",blooth:" + (bloothConnected_ ? "connected" : "disconnected"));
    }

    private void releaseHeadsetBluethoothResource() {
        Logger2.info(TAG, "release releaseHeadsetBluethoothResource");

        // Removing pending handler work first stops queued device events from updating flags after
        // the reset below.
        pddHandler_.removeTasksAndMessages(null);

        // The receiver is released only when the session still has a context.
        if (audioDeviceEventReceiver_ != null) {
            if (AudioEngineSession.shareInstance().getEngineContext() != null) {
                audioDeviceEventReceiver_.release(AudioEngineSession.shareInstance().getEngineContext());
            }
        }

        // The flags are cleared so that the next start() probes the devices again.
        headsetPlugged_ = false;
        bloothConnected_ = false;
        audioDeviceEventReceiver_ = null;
        Logger2.info(TAG, "releaseHeadsetBluethoothResource finished");
    }

    @Override
    public void onWiredHeadsetEvent(boolean isPlugged) {
        Logger2.warn(TAG, "wired head set " + (isPlugged ? "pluged" : "removed"));
        // Each event updates its own flag and tells the AEC the combined state, so either device
        // counts as a headset.
        headsetPlugged_ = isPlugged;
        if (mAecProcess != null) {
            mAecProcess.headsetIn(AudioEngineSession.shareInstance().getLinkLiveMode(), headsetPlugged_|bloothConnected_);
        }
    }

    @Override
    public void onBluetoothEvent(boolean isConnected) {
        Logger2.warn(TAG, "blooth device " + (isConnected ? "connected" : "disconnected"));
        bloothConnected_ = isConnected;
        if (mAecProcess != null) {
            mAecProcess.headsetIn(AudioEngineSession.shareInstance().getLinkLiveMode(), headsetPlugged_|bloothConnected_);
        }
    }



    /**
     * Checks both the legacy wired-headset flag and, on API 23+, the device list for a wired
     * headset.
     */
    public static boolean isWiredHeadsetPluged(Context context) {
        if (context == null) {
            return false;
        }

        boolean hasWiredHeadSet_ = false;
        AudioManager audioManager = (AudioManager) SensitiveApiGuard.getSystemService(context, Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }

        boolean isWired = audioManager.isWiredHeadsetOn();
        if (isWired) {
            hasWiredHeadSet_ = true;
            Logger2.info(TAG, "has wired headset on old api");
        }

        // If the device query throws, the error is logged and the result rests on the legacy check
        // alone.
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
                for (AudioDeviceInfo device : devices) {
                    if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        hasWiredHeadSet_ = true;
                        Logger2.info(TAG, "has wired headset on AudioDeviceInfo");
                    }
                }
            } catch (Throwable e) {
                Logger2.error(TAG, "occur exception:" + Log.getStackTraceString(e));
            }
        }

        return isWired || hasWiredHeadSet_;
    }


    /**
     * Returns true only when an adapter exists, Bluetooth is enabled and the headset profile
     * reports connected.
     */
    public static boolean isBluetoothAvailable() {
        BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Logger2.error(TAG, "device do not support bluetooth");
            return false;
        }
        if (!SensitiveApiGuard.isBluetoothEnabled(bluetoothAdapter)) {
            return false;
        }
        if (BluetoothProfile.STATE_CONNECTED == SensitiveApiGuard.getProfileConnectionState(bluetoothAdapter, BluetoothProfile.HEADSET)) {
            return true;
        }

        return false;
    }

}
