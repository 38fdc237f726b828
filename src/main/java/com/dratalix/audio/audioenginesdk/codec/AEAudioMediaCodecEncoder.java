/*
 * Adapts a MediaCodec-based AAC encoder to AudioEncoderInterface and repackages its output as
 * FrameBuffers for a listener and a native handler. create stores the settings. start builds two
 * reusable output buffers, registers the callback and initialises the codec. The first encode call
 * opens a gate that lets encoded frames out. Before the first audio frame after each start or
 * config change, an AudioSpecificConfig frame (flag 2) is sent: either the one written by
 * writeFirstAudioTag or the one the codec emits. releaseEncoder resets the gate and the config
 * flag, so a later start repeats this sequence.
 */
package com.dratalix.audio.audioenginesdk.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.base.FrameBuffer;
import com.dratalix.audio.audioenginesdk.base.MetaInfo;
import com.valdanor.logger.Logger2;

import java.nio.ByteBuffer;

public class AEAudioMediaCodecEncoder implements AudioEncoderInterface {
    private final String TAG = "audio_engine_AudioMediaCodec";
    private NativeAudioMediaCodecEncoder mMediaCodecAudioEncoder;
    /**
     * Set only when initEncode returns 0, and cleared by releaseEncoder and destroy; start refuses
     * to run while it is set.
     */
    private boolean mIsInited = false;
    private Object mSync = new Object();
    /**
     * True whenever a config frame must go out before the next audio frame. It starts true and is
     * set again by a codec-config output and by releaseEncoder.
     */
    private boolean mIsNeededSendConfig = true;
    /**
     * Gate for output delivery: encoded frames that arrive before the first encode call are copied
     * but not dispatched.
     */
    private boolean mIsStartEncode = false;
    private AudioEncodeConfig mAudioEncodeConfig;
    private AVEncodedFrameListener mAVEncodedFrameListener;
    /**
     * Opaque native handle; zero disables the JNIOnEncodeData path.
     */
    private long mCallbackHandler = 0;
    private int mInputCount = 0;
    private int mOutCount = 0;


    public AEAudioMediaCodecEncoder() {
        Logger2.info("audio_engine_AudioMediaCodec", "create media codec constructor");
        mMediaCodecAudioEncoder = new NativeAudioMediaCodecEncoder();
    }

    @Override
    public int create(int sampleRate, int channelCount, int bitRate) {
        Logger2.info("audio_engine_AudioMediaCodec", "create sr:" + sampleRate + ", ch:" + channelCount + ",bitrate:" + bitRate);
        // Becomes the KEY_CHANNEL_MASK value in initEncode: 16 for a channelCount of 0 or 1, and
        // 12 for two or more.
        int channel = 16;
        if (channelCount >= 2) {
            channel = 12;
        }
        mAudioEncodeConfig = new AudioEncodeConfig(sampleRate, channelCount, channel, bitRate);
        return 0;
    }

    @Override
    public int flushEncoder() {
        return 0;
    }

    @Override
    public int setEncoderListener(AVEncodedFrameListener encodedFrameListener) {
        mAVEncodedFrameListener = encodedFrameListener;
        return 0;
    }

    @Override
    public int start() {
        Logger2.info(TAG, "start");
        // Requires create to have run and the encoder not to be running; a second start without
        // releaseEncoder returns -1.
        if (mIsInited || mAudioEncodeConfig == null) {
            return -1;
        }
        final FrameBuffer mMediaCodecFrameBuffer = new FrameBuffer();
        mMediaCodecFrameBuffer.metainfo = new MetaInfo(new AudioInfo());
        // Reused for every audio frame and holds channelCount * 2048 bytes, e.g. 4096 for stereo;
        // a larger encoded frame makes the copy throw.
        mMediaCodecFrameBuffer.data = ByteBuffer.allocateDirect(mAudioEncodeConfig.getChannelCount() * 1024 * 2);
        final FrameBuffer mFirstAACInfoFB = new FrameBuffer();
        mFirstAACInfoFB.type = 3;
        mFirstAACInfoFB.metainfo = new MetaInfo(new AudioInfo());
        mFirstAACInfoFB.metainfo.flag = 2;
        // set the first aac info
        mFirstAACInfoFB.data = ByteBuffer.allocateDirect(2 + 8);
        // Only the first 2 bytes carry the AudioSpecificConfig; the 10-byte capacity leaves room
        // for a longer config copied from the codec.
        mFirstAACInfoFB.data_size = 2;
        mFirstAACInfoFB.metainfo.getAudio().codec = 1;
        mFirstAACInfoFB.metainfo.getAudio().sample_rate = mAudioEncodeConfig.getAudioSampleRate();
        mFirstAACInfoFB.metainfo.getAudio().nb_channels = mAudioEncodeConfig.getChannelCount();
        writeFirstAudioTag(mFirstAACInfoFB.data, mAudioEncodeConfig.getAudioSampleRate(), mAudioEncodeConfig.getChannelCount());
        Logger2.info("audio_engine_AudioMediaCodec", "create asc sr:" + mAudioEncodeConfig.getAudioSampleRate() + ",ch:" + mAudioEncodeConfig.getChannelCount());

        mMediaCodecAudioEncoder.registerEncodedAudioFrameCallback(new EncodedAudioCallback() {
            @Override
            public void onEncodedAudioFrame(EncodedAudioFrame mcEncodedFrame) {
                // The extension object is the BufferInfo copy made in
                // NativeAudioMediaCodecEncoder.onAudioFrameEncoded; its offset and size locate the
                // payload.
                MediaCodec.BufferInfo mBufferInfo = (MediaCodec.BufferInfo) mcEncodedFrame.getExtendInformation();

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // 第一帧audio asc
                    Logger2.info("audio_engine_AudioMediaCodec", "is codec config");
                    // The codec's own config replaces the hand-built one, and setting the flag
                    // forces it to be resent before the next audio frame.
                    __copyMCEncodedFrame2FrameBuffer(mcEncodedFrame, mBufferInfo, mFirstAACInfoFB);
                    mFirstAACInfoFB.type = 3;
                    mFirstAACInfoFB.metainfo.flag = 2;
                    mFirstAACInfoFB.metainfo.pts = SystemClock.elapsedRealtimeNanos();
                    mFirstAACInfoFB.metainfo.dts = mFirstAACInfoFB.metainfo.pts;
                    mIsNeededSendConfig = true;
                } else {
                    __copyMCEncodedFrame2FrameBuffer(mcEncodedFrame, mBufferInfo, mMediaCodecFrameBuffer);
                    mMediaCodecFrameBuffer.type = 3;
                }

                // Output stays silent until encode has been called once, so a config frame
                // received earlier is held in mFirstAACInfoFB and sent with the first audio frame.
                if (mIsStartEncode) {
                    if (mIsNeededSendConfig) {
                        Logger2.info("audio_engine_AudioMediaCodec", "mIsNeededSendConfig");
                        mIsNeededSendConfig = false;
                        // The config frame is restamped with the current elapsedRealtimeNanos
                        // value at send time, while audio frames keep the codec's presentation
                        // time.
                        mFirstAACInfoFB.metainfo.pts = SystemClock.elapsedRealtimeNanos();
                        mFirstAACInfoFB.metainfo.dts = mFirstAACInfoFB.metainfo.pts;
                        if (mAVEncodedFrameListener != null) {
                            mAVEncodedFrameListener.onData(mFirstAACInfoFB, true);
                        }
                        if (mCallbackHandler != 0) {
                            JNIOnEncodeData(mFirstAACInfoFB.data, mFirstAACInfoFB.data_size, mFirstAACInfoFB.metainfo.pts, true, mCallbackHandler);
                        }
                        // Rewinding lets the next copy and the next send start from position 0 of
                        // the reused buffer.
                        mFirstAACInfoFB.data.rewind();

                        // When the trigger was the config buffer itself, there is no audio frame
                        // yet, so only the config is sent.
                        if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {

                            if (mAVEncodedFrameListener != null) {
                                mAVEncodedFrameListener.onData(mMediaCodecFrameBuffer, false);
                            }
                            if (mCallbackHandler != 0) {
                                JNIOnEncodeData(mMediaCodecFrameBuffer.data, mMediaCodecFrameBuffer.data_size, mMediaCodecFrameBuffer.metainfo.pts, false, mCallbackHandler);
                            }
                            mMediaCodecFrameBuffer.data.rewind();
                        }

                    } else {
                        if (mAVEncodedFrameListener != null) {
                            mAVEncodedFrameListener.onData(mMediaCodecFrameBuffer, false);
                        }
                        if (mCallbackHandler != 0) {
                            JNIOnEncodeData(mMediaCodecFrameBuffer.data, mMediaCodecFrameBuffer.data_size, mMediaCodecFrameBuffer.metainfo.pts, false, mCallbackHandler);
                        }
                        mMediaCodecFrameBuffer.data.rewind();
                    }
                    // Counts dispatch passes only, including those that sent a config first, and
                    // logs at each multiple of 1000.
                    mOutCount++;
                    if (mOutCount % 1000 == 0) {
                        Logger2.info(TAG, "mOutCount:" + mOutCount + ",start:" + mIsStartEncode + ",listener:" + mAVEncodedFrameListener);
                    }
                }

            }

            @Override
            public void onEncodedReady(MediaFormat format) {

            }
        });
        int result = mMediaCodecAudioEncoder.initEncode(mAudioEncodeConfig);
        if (result == 0) {
            mIsInited = true;
        }
        return result;

    }

    @Override
    public int encode(FrameBuffer mInputStreamFrame) {
        mInputCount++;
        if (mInputCount % 1000 == 0) {
            Logger2.info(TAG, "mInputCount input count:" + mInputCount);
        }
        // Empty frames are rejected before the start gate opens, so they never enable output.
        if (mInputStreamFrame.data_size == 0 || mInputStreamFrame.data == null) {
            Logger2.info("audio_engine_AudioMediaCodec", "error fb data size 0");
            return -1;
        }
        if (mMediaCodecAudioEncoder == null) {
            Logger2.info("audio_engine_AudioMediaCodec", "error fb data size 0");
            return -1;
        }
        // The first accepted frame opens the output gate; it is set before the frame is queued, so
        // the callback can deliver that frame's result.
        synchronized (mSync) {
            if (!mIsStartEncode) {
                mIsStartEncode = true;
                Logger2.info("audio_engine_AudioMediaCodec", "start encoder");
            }
            mSync.notifyAll();
        }
        // Sample rate and channel count come from the frame's metainfo, not from the config given
        // to create.
        AudioFrame pcmAudioFrame = new AudioFrame(mInputStreamFrame.data,
                mInputStreamFrame.data_size,
                mInputStreamFrame.metainfo.getAudio().sample_rate,
                mInputStreamFrame.metainfo.getAudio().nb_channels,
                2,
                mInputStreamFrame.metainfo.pts);
        return mMediaCodecAudioEncoder.encode(pcmAudioFrame);
    }

    public int encode(byte[] data, long pts) {
        if (data == null || mMediaCodecAudioEncoder == null) {
            return -1;
        }
        synchronized (mSync) {
            if (!mIsStartEncode) {
                mIsStartEncode = true;
                Logger2.info("audio_engine_AudioMediaCodec", "start encoder");
            }
            mSync.notifyAll();
        }
        // Raw bytes carry no format, so sample rate and channel count are passed as 0.
        AudioFrame pcmAudioFrame = new AudioFrame(ByteBuffer.wrap(data), data.length, 0, 0, 2, pts);
        return mMediaCodecAudioEncoder.encode(pcmAudioFrame);
    }

    @Override
    public int stop() {
        Logger2.info(TAG, "stop");
        // release(false) stops the drain thread without sending end of stream, so frames still
        // inside the codec are not delivered.
        return releaseEncoder();
    }

    @Override
    public int destroy() {
        Logger2.info(TAG, "destory");
        releaseEncoder();
        mIsInited = false;
        return 0;
    }

    @Override
    public int refreshEncoder() {
        Logger2.info(TAG, "refresh encoder");
        releaseEncoder();
        // Works because releaseEncoder clears mIsInited; start then registers a fresh callback
        // with new buffers and reconfigures the codec from the stored config.
        return start();
    }

    @Override
    public int releaseEncoder() {
        Logger2.info(TAG, "release encoder");
        if (mMediaCodecAudioEncoder != null) {
            mMediaCodecAudioEncoder.release(false);
        }
        synchronized (mSync) {
            mIsStartEncode = false;
            mIsNeededSendConfig = true;
            mIsInited = false;
            mSync.notifyAll();
        }
        return 0;
    }

    /**
     * Copies the payload window [offset, offset + size) of the heap-backed codec copy into fb from
     * position 0, then records its length and timestamps; fb.data must hold size bytes or put
     * throws BufferOverflowException.
     */
    private void __copyMCEncodedFrame2FrameBuffer(EncodedAudioFrame mcEncodedFrame, MediaCodec.BufferInfo mBufferInfo, FrameBuffer fb) {
        fb.data.rewind();
        ByteBuffer aacBuffer = mcEncodedFrame.getEncodedData();
        fb.data.rewind();
        fb.data.put(aacBuffer.array(), mBufferInfo.offset, mBufferInfo.size);
        fb.data_size = mBufferInfo.size;
        fb.metainfo.pts = mcEncodedFrame.getPts();
        fb.metainfo.dts = mcEncodedFrame.getDts();
        fb.metainfo.getAudio().codec = 1;
        fb.metainfo.getAudio().sample_rate = mAudioEncodeConfig.getAudioSampleRate();
        fb.metainfo.getAudio().nb_channels = mAudioEncodeConfig.getChannelCount();

    }


    /**
     * Writes a 2-byte AAC AudioSpecificConfig made of 5 bits object type, 4 bits frequency index
     * and 4 bits channel configuration. For 44100 Hz stereo, profile 2 and index 4 give byte 0 =
     * (2<<3)|(4>>1) = 0x12 and byte 1 = ((4&1)<<7)|(2<<3) = 0x10.
     */
    private void writeFirstAudioTag(ByteBuffer byteBuffer, int sampleRate, int channelCount) {
        int profile = 2;//low complexity aac
        byte[] ascData = new byte[2];
        int freqIdx = getAudioSampleRateIndex(sampleRate);

        ascData[0] = (byte) (((profile << 3) & 0xF8) | ((freqIdx >> 1) & 0x07));
        ascData[1] = (byte) (((freqIdx & 0x01) << 7) | ((channelCount << 3) & 0x78));

        byteBuffer.rewind();
        byteBuffer.put(ascData);
    }

    /**
     * A non-zero handle makes every dispatched frame also go to JNIOnEncodeData.
     */
    public void setCallbackHandler(long callbackHandler) {
        this.mCallbackHandler = callbackHandler;
    }

    private native void JNIOnEncodeData(ByteBuffer data, int size, long pts, boolean isConfig, long callbackHandler);


    /**
     * Maps a rate to the standard AAC sampling frequency index; any rate not listed, such as
     * 50000, yields 15.
     */
    private int getAudioSampleRateIndex(int sampleRate) {
        int index = 15;
        switch (sampleRate) {
            case 96000:
                index = 0;
                break;
            case 88200:
                index = 1;
                break;
            case 64000:
                index = 2;
                break;
            case 48000:
                index = 3;
                break;
            case 44100:
                index = 4;
                break;
            case 32000:
                index = 5;
                break;
            case 24000:
                index = 6;
                break;
            case 22050:
                index = 7;
                break;
            case 16000:
                index = 8;
                break;
            case 12000:
                index = 9;
                break;
            case 11025:
                index = 10;
                break;
            case 8000:
                index = 11;
                break;
            case 7350:
                index = 12;
                break;
            default:
                index = 15;
                break;
        }
        return index;
    }
}
