/*
 * Plays PCM through an AEAudioTrackPlayer and acts as its data source via onAudioTrackData.
 * Producers push PCM with pushPCMData into a circular buffer, and the player pulls from it, or
 * from the callback set with setUpDataCallback once one is installed. In voip mode starPlay
 * creates a compressor that processes every pushed or callback-supplied chunk, and stopPlay
 * releases it. A change of sample rate or channel count on a push rebuilds and restarts the
 * player.
 */
package com.dratalix.audio.audioenginesdk;

import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;

import java.nio.ByteBuffer;

/**
 * 通过AudioRender回掉的音频数据
 */
public class AEAudioRender implements IAudioTrackData{

    private final String TAG = "audio_engine_aer";

    private boolean mIsABOpenHwAec = FeatureSwitchShell.getInstance().getBoolean("ab_live_link_audio_engine_3a", false);
    private boolean mCanRead   = false;
    private final int mCacheThreshold  = 0;
    private final int   mLogInterval  = 3;

    private int   mCacheNum  = 0;
    private int   mReadNum  = 0;
    private int   mReadFailNum  = 0;
    private int   mReadSuccessNum  = 0;

    private int   mSampleRate;
    private int   mChannel;
    private boolean mVoip;
    private boolean mHasUsage = false;
    private int   mUsage;
    private AECircularBuffer mCircleBuffer;

    private IAEAudioRender mAudioRenderInterface = null;

    private AEAudioTrackPlayer mTrackPlayer;

    private AEAudioCompressor mCompressor = null;

    public AEAudioRender(int sampleRate , int channel ,boolean voip) {
        // Capture scene 2 forces voip off, which picks the non-voip player and means starPlay
        // creates no compressor.
        if(AudioEngineSession.shareInstance().getAeCapScene() == 2) {
            Logger2.info(TAG, "scene 2 is live");
            voip = false;
        }
        Logger2.info(TAG, "AEAudioRender: "+sampleRate+","+channel+","+voip);
        mSampleRate = sampleRate;
        mChannel    = channel;
        mVoip = voip;
        // Holds 1920 * 1000 = 1,920,000 bytes.
        mCircleBuffer = new AECircularBuffer( 1920 * 1000 );

        //新建audiotrack播放器
        mTrackPlayer = new AEAudioTrackPlayer(mVoip);
        mTrackPlayer.initPlay(sampleRate, channel);
    }

    public AEAudioRender(int sampleRate, int channel, boolean voip, int usage) {
        if(AudioEngineSession.shareInstance().getAeCapScene() == 2) {
            Logger2.info(TAG, "scene 2 is live");
            voip = false;
        }
        Logger2.info(TAG, "AEAudioRender:track buffer: " + sampleRate + "," + channel + "," + voip);
        mSampleRate = sampleRate;
        mChannel    = channel;
        mVoip = voip;
        mCircleBuffer = new AECircularBuffer( 1920 * 1000 );

        //新建audiotrack播放器
        mTrackPlayer = new AEAudioTrackPlayer(mVoip);
        mTrackPlayer.initPlay(sampleRate, channel, usage);
        // Remembered so that resetAudioTrack can rebuild the player with the same usage.
        mUsage = usage;
        mHasUsage = true;
    }

    public synchronized void setUpDataCallback(IAEAudioRender audioRenderInterface ) {
        mAudioRenderInterface = audioRenderInterface;
    }

    public void starPlay() {
        // Only one compressor is created per start; stopPlay nulls it so that the next start makes
        // a fresh one.
        if(mVoip && null==mCompressor) {
            mCompressor = new AEAudioCompressor( mSampleRate , mChannel );
            Logger2.info(TAG, "compressor sr:"+mSampleRate+",ch:"+mChannel);
        }
        mTrackPlayer.startPlay(this);
    }

    public void stopPlay() {
        mTrackPlayer.stopPlay();
        mCacheNum = 0;
        if(null!=mCompressor) {
            mCompressor.release();
            mCompressor = null;
        }
    }

    /**
     * Flushing drops PCM queued in the old format before the new player starts pulling; the new
     * player is started even if play had not been started before.
     */
    private void resetAudioTrack() {
        if(null!=mTrackPlayer){
            mTrackPlayer.stopPlay();
            mCircleBuffer.Flush();
            mCacheNum = 0;
        }
        mTrackPlayer = new AEAudioTrackPlayer(mVoip);
        if(mHasUsage)
            mTrackPlayer.initPlay(mSampleRate, mChannel, mUsage);
        else
            mTrackPlayer.initPlay(mSampleRate, mChannel);
        mTrackPlayer.startPlay(this);
    }

    public int pushPCMData(byte[] pcmData , int dataLen, int sampleRate ,int channel  ){

        // Example: pushing 48000 Hz stereo into a render built for 44100 Hz stereo updates the
        // fields and rebuilds the player before this chunk is written.
        if(sampleRate!=mSampleRate||channel!=mChannel){

            Logger2.info(TAG, "resetAudioTrack:"+sampleRate+","+channel+","+mSampleRate+","+mChannel);
            mSampleRate=sampleRate;
            mChannel = channel;
            resetAudioTrack();
        }

        mCacheNum ++;

        // The compressor sees each chunk before it is written to the circular buffer.
        if(null!=mCompressor)
            mCompressor.processData(pcmData,dataLen);

        return mCircleBuffer.Write(pcmData,dataLen);
    }

    @Override
    public synchronized int  onAudioTrackData(ByteBuffer audioTrackData){
        mReadNum++;

        // Counters are logged on every 300th pull.
        if( mReadNum%300==0)
            logAudioStatus();

        IAEAudioRender audioRenderInterface = mAudioRenderInterface;
        // Once a callback is set, the circular buffer is bypassed entirely, and the callback's
        // returned size is what the player receives.
        if (null!=audioRenderInterface) {
            int audioSize = audioRenderInterface.onAudioRenderData(audioTrackData);

            if(null!=mCompressor)
                mCompressor.processData(audioTrackData.array(),audioSize);

            return audioSize;
        }

        int realSize = audioTrackData.capacity();

        // 判断是否需要填充默认数据
        if(mCacheNum <0 ) {

            byte[] data = audioTrackData.array();
            for (int i = 0; i < audioTrackData.capacity(); i++) {
                data[i] = 0;
            }
            return audioTrackData.capacity();
        }

        // On a shortfall the whole buffer is zeroed so that the player plays silence, not partial
        // data; in either case the full capacity is returned.
        boolean isEnough = mCircleBuffer.Read( audioTrackData.array(), audioTrackData.capacity());
        if(!isEnough ) {
            mReadFailNum ++;
            byte[] data = audioTrackData.array();
            for(int i=0; i<audioTrackData.capacity();i++){
                data[i] =0;
            }
        }
        else{
            mReadSuccessNum++;
        }

        return realSize;
    }

    private void logAudioStatus(){
        Logger2.info(TAG,"mCacheNum:"+mCacheNum+" mReadNum:"+mReadNum
                +" mReadFailNum:"+mReadFailNum+" mReadSuccessNum:"+mReadSuccessNum
                +" samplerate:"+mSampleRate+" channel:"+mChannel);
    }
}
