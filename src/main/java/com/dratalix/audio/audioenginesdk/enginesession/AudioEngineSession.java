/*
 * A single process-wide audio session that connects Android capture and playback with the native
 * engine. Captured PCM goes to native code through onDataOri and onDataMixed, and playback pulls
 * PCM from native code in onAudioRenderData. While capture runs, each rendered block is also
 * pushed into a byte ring buffer, resampled to the capture format when the formats differ, and
 * read back through getOtherSourceAudioData. startCapture, startLinkLive, startRender and their
 * stop methods set the VoIP, AEC and mixing flags and reset the first-read markers. Reports join
 * AEC statistics with device errors and rendered duration, and both of these are cleared after
 * each report.
 */
package com.dratalix.audio.audioenginesdk.enginesession;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.AEAudioRender;
import com.dratalix.audio.audioenginesdk.AEAudioResampler;
import com.dratalix.audio.audioenginesdk.AECircularBuffer;
import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.dratalix.audio.audioenginesdk.IAEAudioRender;
import com.dratalix.audio.audioenginesdk.fileplayer.AESoundPool;
import com.dratalix.audio.audioenginesdk.recorder.AEAudioCaptureHelper;
import com.dratalix.audio.audioenginesdk.recorder.AudioAECProcess;
import com.dratalix.audio.audioenginesdk.recorder.AudioConfiguration;
import com.dratalix.audio.audioenginesdk.recorder.AudioDeviceManager;
import com.dratalix.audio.audioenginesdk.stream.ImRtcBase;
import com.dratalix.audio.registry.AudioClassRegistry;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.services.TrackerToolShell;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class AudioEngineSession implements IAEAudioRender {

    private static final String TAG = "audio_engine_ses_";
    private static AudioEngineSession _instance = null;
    /**
     * Created by the first inputAudioFromOtherSource call and holds 40960 bytes. It is flushed
     * whenever the format or mode changes.
     */
    private AECircularBuffer _circularBuffer = null;
    private final int _circularBufferSize = 1024 * 40;
    private final int _clearBufferSize =  1024 * 10;
    /**
     * Scratch space for bytes dropped from the ring buffer. Its size also caps both the bytes
     * dropped per frame and the resampler output.
     */
    private byte _clearBuffer[] = new byte[_clearBufferSize];
    private byte[] _resampleBuffer = new byte[_clearBufferSize];
    private int _captureSampleRate = 44100;
    private int _captureChannel = 2;
    private int _playerSampleRate = 44100;
    private int _playerChannel = 2;
    private IAEEventCallback mEventCallback;
    private AEAudioResampler mReSampler = null;
    private boolean mIsVoIp = false;
    private boolean _mixedData = false;
    private boolean _openAec = false;
    private AudioAECProcess mAudioAECProcess = null;
    private AEAudioCaptureHelper _capture = null;
    private AEAudioRender _render = null;
    private boolean mRenderMixed = false;
    private boolean mMuteRender = false;
    /**
     * Read once when the session is created, with true as the default. It decides whether silent
     * capture suppresses reports.
     */
    private boolean mABSilentDataReport = FeatureSwitchShell.getInstance().getBoolean("ab_audio_engine_silent_data_report_6290", true);

    private boolean firstFarData = true;
    private boolean firstGetFarData = true;
    private boolean firstRecordData = true;
    /**
     * -2 means no device error has been recorded since the last report.
     */
    private int mDeviceStatus = -2;
    /**
     * Milliseconds of other-source audio queued since the last report or link-live change.
     */
    private int mRenderDuration = 0;
    private int mRenderCount = 0;
    private boolean mSilentCapture = false;
    private AudioEngineAPI mAudioEngineApi = new AudioEngineAPI();
    /**
     * volatile, so a listener set on one thread is seen by putOutputAudioFrame running on another.
     */
    volatile private ImRtcBase.INativeFrameListener mNativeFrameListener;

    AudioEngineSession() {
        // Register the sound pool implementation class
        AudioClassRegistry.soundPoolClass = AESoundPool.class;
        Logger2.info(TAG, "mIsABLoadSo");
    }

    /**
     * Creates the single instance on first use. Every call takes the class lock.
     */
    public static AudioEngineSession shareInstance(){
        synchronized (AudioEngineSession.class) {
            if (_instance == null) {
                synchronized (AudioEngineSession.class) {
                    if (_instance == null) {
                        _instance = new AudioEngineSession();
                        Logger2.info(TAG, "AudioEngineSession shareInstance new");
                    }
                }
            }
            return _instance;
        }
    }

    /**
     * Queues one frame in the ring buffer. The frame is copied directly when it already matches
     * the capture rate and channel count, and otherwise goes through the resampler first.
     */
    public void inputAudioFromOtherSource(ImRtcBase.RtcAudioFrame frame){
        // Logs the first frame and then every 300th frame.
        if (mRenderCount%300 == 0) {
            Logger2.info(TAG, "RtcAudioFrame:" + frame.size_ + "," + mRenderCount);
            if (_circularBuffer != null) {
                Logger2.info(TAG, "_circularBuffer used size:" + _circularBuffer.GetUsedSize());
            }
        }
        mRenderCount++;
        if (_circularBuffer == null) {
            _circularBuffer = new AECircularBuffer(_circularBufferSize);
        }
        if (frame.sampleRate_ != 0 && frame.channels_ != 0) {
            // The duration assumes 2 bytes per sample. For example, 3528 bytes at 44100 Hz stereo
            // is 3528*1000/2/44100/2 = 20 ms. The compound assignment truncates the sum to int.
            mRenderDuration += (frame.size_*1000/2.0/frame.sampleRate_/frame.channels_);
        }
        if (_captureSampleRate == frame.sampleRate_ && _captureChannel == frame.channels_) {
            // When the buffer is too full, it drops the oldest min(frame size, 10240) bytes to
            // make room.
            if (_circularBuffer.GetFreeSize() < frame.size_) {
                int readSize = _clearBufferSize > frame.size_ ? frame.size_:_clearBufferSize;
                _circularBuffer.Read(_clearBuffer, readSize);
                Logger2.info(TAG, "circular buffer full"+readSize);
            }
            if (frame.bytes != null) {
                _circularBuffer.Write(frame.bytes, frame.size_);
            } else if (frame.data_ != null) {
                _circularBuffer.Write(frame.data_.array(), frame.size_);
            }
        } else {
            // The resampler is rebuilt when the source or target rate or channel count changes.
            // The queue is flushed because it holds bytes in the old format.
            if (mReSampler == null) {
                mReSampler = new AEAudioResampler(frame.sampleRate_, frame.channels_, _captureSampleRate, _captureChannel);
                _circularBuffer.Flush();
            } else if (mReSampler._orgChannel != frame.channels_ ||
                    mReSampler._orgSamplerate != frame.sampleRate_ ||
                    mReSampler._tarSampleRate != _captureSampleRate ||
                    mReSampler._tarChannel != _captureChannel) {
                mReSampler.releaseResampler();
                mReSampler = new AEAudioResampler(frame.sampleRate_, frame.channels_, _captureSampleRate, _captureChannel);
                _circularBuffer.Flush();
            }
            // Stays 0 when the frame has neither bytes nor data_, so nothing is written.
            int size = 0;
            if (frame.bytes != null) {
                size = mReSampler.process(ByteBuffer.wrap(frame.bytes), frame.size_, ByteBuffer.wrap(_resampleBuffer), _clearBufferSize);
            } else if (frame.data_ != null) {
                size = mReSampler.process(frame.data_, frame.size_, ByteBuffer.wrap(_resampleBuffer), _clearBufferSize);
            }
            if (_circularBuffer.GetFreeSize() < size) {
                int readSize = _clearBufferSize > size ? size : _clearBufferSize;
                _circularBuffer.Read(_clearBuffer, readSize);
                Logger2.info(TAG, "circular buffer full"+readSize);
            }
            _circularBuffer.Write(_resampleBuffer, size);
        }
    }

    /**
     * Returns false without reading until at least desiredSize bytes are queued.
     */
    public boolean getOtherSourceAudioData(byte[] data, int desiredSize) {
        if (_circularBuffer == null) {
            return false;
        }
        if(_circularBuffer.GetUsedSize() < desiredSize) {
            return false;
        }
        boolean ret = _circularBuffer.Read(data, desiredSize);
        // The first full read after a reset is thrown away. The method returns false and empties
        // the queue, so later reads start from fresh data.
        if(firstGetFarData){
            firstGetFarData = false;
            ret = false;
            Logger2.info(TAG, "aec_ first get far data");
            _circularBuffer.Flush();
        }
        return ret;
    }

    public void farCacheDataFlus() {
        if (_circularBuffer != null) {
            _circularBuffer.Flush();
            Logger2.info(TAG, "farCacheDataFlus");
        }
    }

    /**
     * The queue is flushed because its bytes are in the old capture format. The next resampled
     * frame is compared against the new values.
     */
    public void setAudioConfig(int sampleRate, int channelCount) {
        _captureSampleRate = sampleRate;
        _captureChannel = channelCount;
        if (_circularBuffer != null) {
            _circularBuffer.Flush();
        }
        Logger2.info(TAG, "set audio config sr:" + sampleRate + " ch:" + channelCount);
    }

    public void putOutputAudioFrame(ByteBuffer buffer, int len, int sampleRate, int channelCount, int bytesPerSample) {
        // Frames are forwarded only in VoIP mode with a listener set. The channel value is
        // normalized by convertChannel and stamped with getPTSUs.
        if (mNativeFrameListener != null && mIsVoIp) {
            int channel = convertChannel(channelCount);
            ImRtcBase.RtcAudioFrame frame = new ImRtcBase.RtcAudioFrame(buffer, len, sampleRate, channel, bytesPerSample, getPTSUs());
            if (mNativeFrameListener != null) {
                mNativeFrameListener.onNativeAudioFrame(frame);
            }
        }

    }

    public void setFrameListener(ImRtcBase.INativeFrameListener iNativeFrameListener){
        Logger2.info(TAG, "setFrameListener");
        mNativeFrameListener = iNativeFrameListener;
    }

    /**
     * Returns milliseconds since boot from elapsedRealtime.
     */
    protected long getPTSUs() {
        long result = SystemClock.elapsedRealtime();
        return result;
    }

    public boolean getNeedMixRenderData() {
        return _mixedData;
    }

    public boolean getOpenAEC() {
        return _openAec;
    }

    public boolean getLinkLiveMode() {
        return mIsVoIp;
    }

    /**
     * Turns on VoIP, AEC and mixing together, empties the queue and resets both first-read markers
     * and the duration counter.
     */
    public void startLinkLive() {
        Logger2.info(TAG, "star link live");
        if (_circularBuffer != null) {
            _circularBuffer.Flush();
        }
        mIsVoIp = true;
        _openAec = true;
        _mixedData = true;
        firstGetFarData = true;
        firstFarData = true;
        mRenderDuration = 0;
    }

    /**
     * Turns the three flags off. The queued bytes and firstFarData are left as they are.
     */
    public void stopLinkLive() {
        Logger2.info(TAG, "stopLinkLive");
        mIsVoIp = false;
        _openAec = false;
        _mixedData = false;
        mRenderDuration = 0;
        firstGetFarData = true;
    }

    /**
     * openAec is only logged; _openAec does not change.
     */
    public void startMixPlayerData(boolean openAec) {
        Logger2.info(TAG, "start mix player data" + " aec:" + openAec);
        if (_circularBuffer != null) {
            _circularBuffer.Flush();
        }
        _mixedData = true;
    }

    public void stopMixPlayerData(boolean openAec) {
        Logger2.info(TAG, "stop mix player data" + " aec:" + openAec);
        _mixedData = false;
    }

    /**
     * Stores the application context rather than the context passed in.
     */
    public void setEngineContext(Context context) {
        mAudioEngineApi.mContext = context.getApplicationContext();
    }

    public Context getEngineContext() {
        return mAudioEngineApi.mContext;
    }

    public void setAecProcess(AudioAECProcess process) {
        mAudioAECProcess = process;
    }

    /**
     * Fills stringMap only when an AEC process is set and capture is not silent, and otherwise
     * returns -1 with the map unchanged.
     */
    public int getReportInfo(HashMap<String, Float> stringMap) {
        int ret = -1;
        if (mAudioAECProcess != null && !mSilentCapture) {
            ret = mAudioAECProcess.getReportInfo(stringMap);
            // A recorded device error is reported once, and then the value returns to the -2
            // marker.
            if (mDeviceStatus != -2) {
                stringMap.put("adm_capture_state", new Float(mDeviceStatus));
                mDeviceStatus = -2;
            }
            // Rendered duration is added only in VoIP mode and restarts from 0 after each report.
            if (mIsVoIp) {
                stringMap.put("render_duration", new Float(mRenderDuration));
                mRenderDuration = 0;
            }
            Logger2.info(TAG, "reportInfo stringMap: " + stringMap);
        } else {
            Logger2.info(TAG, "mAudioAECProcess is null");
        }
        return ret;
    }


    public void setupAEEventCallback(IAEEventCallback eventCallback) {
        mEventCallback = eventCallback;
    }

    /**
     * Ignores keyName and always returns the default.
     */
    public String getExperimentKeyValue(String keyName, String defaultValue) {
        return defaultValue;
    }

    public boolean getAbKeyValue(String keyName, boolean defaultValue) {
        if (mEventCallback == null) {
            return defaultValue;
        }
        return mEventCallback.ae_abBoolKeyValue(keyName, defaultValue);
    }

    /**
     * The map is sent even when getReportInfo returned -1, in which case it is empty.
     */
    public void sendReportInfo() {
        if (mEventCallback == null) {
            return;
        }
        HashMap<String, Float> stringMap = new HashMap<>(10);
        getReportInfo(stringMap);
        mEventCallback.ae_reportInfo(null, null, stringMap);
    }

    /**
     * Does nothing without a context or while a wired headset or Bluetooth is available.
     */
    public void enableSpeaker(boolean enable) {
        if (mAudioEngineApi.mContext == null) {
            return;
        }
        boolean bIsWiredHeadsetOn = AEAudioCaptureHelper.isWiredHeadsetPluged(mAudioEngineApi.mContext);
        boolean bIsBluetoothPlugged = AEAudioCaptureHelper.isBluetoothAvailable();
        if (bIsWiredHeadsetOn || bIsBluetoothPlugged) {
            return;
        }
        new AudioDeviceManager(mAudioEngineApi.mContext).setSpeakerphoneOn(enable);
    }

    /**
     * Sets the communication or normal mode and reads it back. It returns true only when the
     * read-back mode matches, and false when no context is set.
     */
    public boolean openDeviceMgr(boolean open, boolean mode) {
        boolean success = false;
        if (open) {
            if (mAudioEngineApi.mContext != null) {
                AudioManager am = (AudioManager) SensitiveApiGuard.getSystemService(mAudioEngineApi.mContext, Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                int nowMode = am.getMode();
                success = AudioManager.MODE_IN_COMMUNICATION == nowMode;
                Logger2.info(TAG, "open audio manager mode:" + nowMode + ", setMode:" + AudioManager.MODE_IN_COMMUNICATION);
            }
        } else {
            if (mAudioEngineApi.mContext != null) {
                AudioManager am = (AudioManager) SensitiveApiGuard.getSystemService(mAudioEngineApi.mContext, Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_NORMAL);
                int nowMode = am.getMode();
                success = AudioManager.MODE_NORMAL == nowMode;
                Logger2.info(TAG, "close audio manager mode:" + nowMode + ",setMode:" + AudioManager.MODE_NORMAL);
            }
        }
        Logger2.info(TAG, "");
        return success;
    }

    /**
     * VoIP mode also turns AEC on. The method always returns 0.
     */
    public int startCapture(int sampleRate, int channelCount, boolean isVoIp) {
        Logger2.info(TAG, "start capture" + " sm:" + sampleRate + ",ch:" + channelCount + ",is voIp:" + isVoIp);
        mIsVoIp = isVoIp;
        _openAec = isVoIp;
        firstGetFarData = true;
        firstFarData = true;
        int aChannel = AudioFormat.CHANNEL_IN_STEREO;
        // Requests for more than two channels are clamped to stereo, and anything below two
        // becomes mono.
        if (channelCount >= 2) {
            aChannel = AudioFormat.CHANNEL_IN_STEREO;
            channelCount = 2;
        } else {
            aChannel = AudioFormat.CHANNEL_IN_MONO;
        }
        // An existing capture is not reconfigured, so a second call keeps the old rate and channel
        // count.
        if (_capture == null) {
            AudioConfiguration.Builder builder = new AudioConfiguration.Builder();
            builder.setFrequency(sampleRate);
            builder.setChannelCount(channelCount);
            builder.setAudioChannel(aChannel);
            builder.setAec(mIsVoIp);
            _capture = new AEAudioCaptureHelper(builder.build(), null);
            _capture.start(builder.build(), mIsVoIp);
            _captureSampleRate = sampleRate;
            _captureChannel = channelCount;
        }
        return 0;
    }

    public int restartCapture() {
        if (_capture != null) {
           // Restarts with the current AEC flag, which startCapture or the link-live methods set.
           _capture.reStartAudio(_openAec);
        }
        return 0;
    }

    public int stopCapture() {
        if (_capture != null) {
            _capture.stop();
            _capture.release();
            _capture = null;
        }
        // Stopping capture also resets the scene level to 0, so setAeCapScene accepts any
        // non-negative scene again.
        aeCapturingScene = 0;
        return 0;
    }

    /**
     * The renderer is created once, and later calls keep its rate and channels. The mixing flag is
     * applied on every call.
     */
    public int startRender(int sampleRate, int channelCount, boolean mixData, boolean openAec) {
        mRenderMixed = mixData;
        if (_render == null) {
            _render = new AEAudioRender(sampleRate, channelCount, openAec);
            _render.setUpDataCallback(this);
            _render.starPlay();
            _playerSampleRate = sampleRate;
            _playerChannel = channelCount;
        }
        if (mRenderMixed) {
            startMixPlayerData(true);
        } else {
            stopMixPlayerData(true);
        }
        return 0;
    }

    public void mutePlayer(boolean mute) {
        mMuteRender = mute;
    }

    /**
     * Resets the first-read markers and turns mixing off, even when no renderer was running.
     */
    public int stopRender() {
        if (_render != null) {
            _render.stopPlay();
            _render = null;
        }
        firstGetFarData = true;
        firstFarData = true;
        mRenderMixed = false;
        stopMixPlayerData(true);
        return 0;
    }

    public void onDataMixed(ByteBuffer buffer, int size, long pts) {
        JNICaptureDataMixed(buffer, size, pts, _captureSampleRate, _captureChannel);
    }

    public void onDataOri(final ByteBuffer buffer, int size, long pts) {
        JNICaptureData(buffer, size, pts, _captureSampleRate, _captureChannel);
        if (firstRecordData) {
            firstRecordData = false;
            Logger2.info(TAG, "aec_ first record data");
        }
    }

    public long getEngineImpl() {
        if (mAudioAECProcess != null) {
            return mAudioAECProcess.getAudioEngineImpl();
        }
        return 0;
    }

    @Override
    public int onAudioRenderData(ByteBuffer buffer) {
        JNIGetRenderData(buffer.array(), buffer.capacity(), _playerSampleRate, _playerChannel);
        if (_capture != null) {
            // The frame is described with 2 bytes per sample and the player format.
            inputAudioFromOtherSource(new ImRtcBase.RtcAudioFrame(buffer, buffer.capacity(), _playerSampleRate, _playerChannel, 2, getPTSUs()));
        }
        if (mMuteRender) {
            Arrays.fill(buffer.array(), (byte)0);
        }
        if (firstFarData) {
            Logger2.info(TAG, "aec_ first far data");
            firstFarData = false;
        }
        return buffer.capacity();
    }

    /**
     * Takes either a count of 1 or 2 or the AudioFormat mono mask, which becomes 1. Any other
     * value becomes 2.
     */
    private int convertChannel(int channel) {
        int real = 2;
        if (channel == 1 || channel == 2) {
            real = channel;
        } else if (channel == AudioFormat.CHANNEL_IN_MONO){
            real = 1;
        } else {
            real = 2;
        }
        return real;
    }

    public void switchToSilentCapture(boolean isSilent) {
        Logger2.info(TAG, "switchToSilentCapture:" + isSilent);
        if (_capture == null) {
            return;
        }
        _capture.enableMuteAudioMorkCapture(isSilent);
        // The silent flag is stored only when the switch read at creation is on, so with it off,
        // reports continue during silent capture.
        if (mABSilentDataReport) {
            mSilentCapture = isSilent;
        }
    }

    private int aeCapturingScene = 0;

    public int getAeCapScene() {
        Logger2.info(TAG, "oriscene:" + aeCapturingScene);
        return aeCapturingScene;
    }

    /**
     * The scene can only rise or stay the same. For example, from 2, asking for 1 returns false
     * and keeps 2, while asking for 3 returns true.
     */
    public boolean setAeCapScene(int scene) {
        Logger2.info(TAG, "scene:" + scene+"，oriscene:"+aeCapturingScene);
        boolean success = false;
        if (scene >= aeCapturingScene) {
            aeCapturingScene = scene;
            success = true;
        }
        return success;
    }

    /**
     * Sets any scene, including a lower one, without checking.
     */
    public void setAeCapturingSceneForce(int scene) {
        Logger2.info(TAG, "setAeCapturingSceneForce:" + scene);
        aeCapturingScene = scene;
    }

    /**
     * Held until getReportInfo adds it to the next report.
     */
    public void deviceError(int errorCode) {
        Logger2.info(TAG, "aec_ errorCode:" + errorCode);
        mDeviceStatus = errorCode;
    }

    /**
     * Native log messages use their own tag.
     */
    public void log(String msg) {
        Logger2.info("audio_engine_native", msg);
    }

    public void reportPMMInfo(long groupID, Map<String, String> stringMap,
                              Map<String, Long> longMap, Map<String, Float> floatMap) {
        // Logs the maps and then forwards them to the tracker unchanged.
        Logger2.info(TAG, "report groupID:" + groupID + ",stringMap:" + stringMap +
                ",longMap:" + longMap + ",floatMap:" + floatMap);
        TrackerToolShell.getInstance().trackMetrics(groupID, stringMap, longMap, floatMap);
    }
    private native void JNICaptureDataMixed(ByteBuffer buffer, int size, long pts, int samplerate, int channel);

    private native void JNICaptureData(ByteBuffer buffer, int size, long pts, int samplerate, int channel);

    private native void JNIGetRenderData(byte[] data, int desiredSize, int sampleRate, int channel);
}
