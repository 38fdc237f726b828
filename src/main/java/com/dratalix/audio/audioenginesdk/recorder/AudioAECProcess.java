/*
 * Wraps a native echo-cancellation processor so that setup, near-end processing, far-end
 * rendering, reporting and release all run under one lock. init configures the native side and,
 * when the engine session has a context, loads two model files from assets into it. renderData
 * feeds far-end audio and marks the far end as started; process removes echo from captured audio,
 * or copies input straight to output while link mode waits for far-end audio. A change of link
 * mode, headset state, sample rate or channel count runs releaseRes and then init with the stored
 * settings.
 */
package com.dratalix.audio.audioenginesdk.recorder;

import android.content.Context;
import android.content.res.AssetManager;

import com.dratalix.audio.audioenginesdk.AECProcess;
import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.valdanor.logger.Logger2;

import java.io.InputStream;
import java.util.HashMap;

public class AudioAECProcess {
    private final String TAG = "audio_engine_aeAec";
    /**
     * When library loading failed, init, process, renderData, getReportInfo and releaseRes skip
     * the native processor and return false or -1.
     */
    private boolean loadLibSuccess_;
    /**
     * Set by renderData and cleared by init and releaseRes; in link mode, process only runs the
     * native processor after this is set.
     */
    private boolean isFarStart_ = false;
    private Object lock_ = new Object();
    private AECProcess aecProcess_;
    private int sampleRate_;
    private int channels_;
    /**
     * Call counters used to log every 200th process and renderData call instead of every frame.
     */
    private int mProcessCount = 0;
    private int mRenderCount = 0;
    private final int mLogThreshold = 200;
    private boolean mIsHeadsetIn = false;
    private boolean mIsLinkMoe = false;

    public AudioAECProcess() {
        loadLibSuccess_ = AudioEngineAPI.loadLibrariesOnce(null);
        aecProcess_ = new AECProcess();
    }

    public boolean init(int sampleRate, int channels,boolean isLinkMode,boolean isHeaadSet) {
        Logger2.info(TAG, "init: samplerate:" + sampleRate + " channels:" + channels+" isLinkMode:"+isLinkMode+" isHeaadSet:"+isHeaadSet);
        synchronized (lock_) {
            mIsLinkMoe = isLinkMode;
            mIsHeadsetIn = isHeaadSet;
            isFarStart_ = false;
            if (loadLibSuccess_) {
                boolean ret = aecProcess_.init(sampleRate, channels,isLinkMode,isHeaadSet);
                sampleRate_ = sampleRate;
                channels_ = channels;

                try {
                    Context context = AudioEngineSession.shareInstance().getEngineContext();
                    if (context != null) {
                        AssetManager am = context.getAssets();
                        try (InputStream isNet = am.open("pnn/ai_denoisel_0624.tnnproto");
                             InputStream isWeight = am.open("pnn/ai_denoisel_0616.tnnmodel")) {
                            // Buffers are sized from available() and filled by a single read each;
                            // the byte counts read are only logged.
                            int netFileSize = isNet.available();
                            int weightFileSize = isWeight.available();
                            byte[] netBuf = new byte[netFileSize];
                            byte[] weightBuf = new byte[weightFileSize];
                            int netReadSize = isNet.read(netBuf);
                            int weightReadSize = isWeight.read(weightBuf);
                            aecProcess_.setPnnParam(netBuf, weightBuf);
                            Logger2.info(TAG, "pnn netReadSize:" + netReadSize + ",weightReadSize:" + weightReadSize);
                        }
                    } else {
                        Logger2.info(TAG, "pnn context do not setting");
                    }

                } catch (Exception e) {
                    Logger2.info(TAG, "no pnn file:" + e);
                }

                return ret;
            }
        }

        return false;
    }

    /**
     * Reinitializes from the stored fields, so callers must update those fields first; the lock is
     * reentrant, so calling this from inside process is allowed.
     */
    public void resetAecProcess() {
        Logger2.info(TAG, "reset aec process");
        releaseRes();
        init(sampleRate_, channels_,mIsLinkMoe,mIsHeadsetIn);
    }

    public void headsetIn(boolean isLinkMode,boolean isHeaadSet){
        // Returns early when neither flag changed, so repeated headset notifications do not
        // restart the processor.
        if(isLinkMode == mIsLinkMoe && mIsHeadsetIn == isHeaadSet){
            return;
        }
        mIsLinkMoe = isLinkMode;
        mIsHeadsetIn = isHeaadSet;
        Logger2.info(TAG, "isLinkMode:" + isLinkMode+"isHeaadSet:"+isHeaadSet);
        resetAecProcess();
    }

    public void setPnnParam(byte[] paramNetBuf,byte[] paramWeightBuf){
        synchronized (lock_) {
            aecProcess_.setPnnParam(paramNetBuf,paramWeightBuf);
        }
    }


    public int process(byte[] in_data, byte[] out_data, int data_len, int sampleRate, int channels,boolean isLinkMode) {
        synchronized (lock_) {
            // A format change, for example 16000 to 48000 Hz, stores the new values, restarts the
            // processor and returns 0 without writing out_data for this frame.
            if( mIsLinkMoe != isLinkMode || sampleRate_ != sampleRate || channels != channels_){
                sampleRate_ = sampleRate;
                channels_ = channels;
                mIsLinkMoe = isLinkMode;
                resetAecProcess();
                return 0;
            }
            int ret = -1;
            // Process only when the far end has started or not in link mode; otherwise pass the data through.
            if (loadLibSuccess_ && (true == isFarStart_ || !isLinkMode)) {
                ret = aecProcess_.process(in_data, out_data, data_len, sampleRate, channels);
                mProcessCount++;
                if (mProcessCount % mLogThreshold == 0) {
                    Logger2.info(TAG, "processCount:" + mProcessCount + " sampleRate:" + sampleRate + " channel:" + channels + " dataLen:" + data_len + " ret:" + ret);
                }
            } else {
                // Copies in_data.length bytes rather than data_len, so out_data must be at least
                // as long as in_data; the method then returns -1.
                for (int i = 0; i < in_data.length; i++) {
                    out_data[i] = in_data[i];
                }
            }
            return ret;
        }

    }

    /**
     * Far-end audio arriving here is what lets process start cancelling echo in link mode.
     */
    public int renderData(byte[] data, int data_len, int sampleRate, int channels) {
        synchronized (lock_) {
            if (!isFarStart_) {
                Logger2.info(TAG, "farStart");
            }
            isFarStart_ = true;
            int ret = -1;
            if (loadLibSuccess_) {
                ret = aecProcess_.renderData(data, data_len, sampleRate, channels);
                mRenderCount++;
                if(mRenderCount % mLogThreshold == 0){
                    Logger2.info(TAG, "renderCount:" + mRenderCount+ " sampleRate:" + sampleRate + " channel:" + channels + " dataLen:" + data_len);
                }
            }
            return ret;
        }
    }

    public int getReportInfo(HashMap<String, Float> reportMap) {
        synchronized (lock_) {
            int ret = -1;
            if (loadLibSuccess_) {
                ret = aecProcess_.getInOutAmplitude(reportMap);
            }
            return ret;
        }
    }

    public int releaseRes() {
        Logger2.info(TAG, "releaseRes: ");
        synchronized (lock_) {
            isFarStart_ = false;
            int ret = -1;
            if (loadLibSuccess_) {
                ret = aecProcess_.releaseRes();
            }
            return ret;
        }
    }

    /**
     * Returns the native handle held by AECProcess without checking whether the libraries loaded.
     */
    public long getAudioEngineImpl() {
        return aecProcess_.context;
    }


}
