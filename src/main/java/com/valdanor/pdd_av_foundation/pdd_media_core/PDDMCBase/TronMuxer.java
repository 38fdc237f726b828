/*
 * Muxes encoded audio and video into a file through a native muxer handle, following the call
 * order construct, setOrientationHint, addTrack for each stream, start, writeSampleData, stop,
 * release. mState tracks progress as 0 (no native muxer), 1 (initialised) and 2 (started); start
 * needs 1 and writes need 2. Track indices are fixed at 1 for audio and 2 for video, and writes
 * are routed by comparing against them. mLock serialises track setup with sample writes, and each
 * stream's timestamps are rebased to its first sample.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.audio.AudioConfig;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class TronMuxer implements Muxer {
    private static final String TAG = "TronMuxer";
    private static final String CSD_0 = "csd-0";
    private static final String CSD_1 = "csd-1";
    private long mNativeMuxerObject = 0;
    /**
     * Fixed indices returned by addTrack and matched in writeSampleData; the native track index is
     * not used for routing.
     */
    private int mAudioTrackIndex = 1;
    private int mVideoTrackIndex = 2;
    /**
     * First presentation time seen for each stream, subtracted from later ones; 0 also means none
     * has been seen yet, and start resets both.
     */
    private long mFirstVideoTimestamps;
    private long mFirstAudioTimestamps;
    private ByteBuffer   mAudioCSD0;
    private final Object mLock = new Object();
    /**
     * Read only when the video track is added, so setOrientationHint must come before addTrack to
     * take effect.
     */
    private int mOrientationHint;
    private String       mMetaData    = "";
    private AtomicInteger mState       = new AtomicInteger();

    public TronMuxer(String outputFileName) {
        this(outputFileName, 0, "");
    }

    public TronMuxer(String outputFileName, int format) {
        this(outputFileName, format, "");
    }

    /**
     * If the native libraries fail to load or _init returns 0 or less, mState stays 0, so start
     * and stop do nothing and writes throw or return -1.
     */
    public TronMuxer(String outputFileName, int format, String metaData) {
        mMetaData = metaData;
        TronApi.loadTronLib();
        if (TronApi.isTronAvLoaded()) {
            mNativeMuxerObject = _init(outputFileName, format);
            if (mNativeMuxerObject > 0) mState.set(1);
        }
    }

    @Override
    public void setOrientationHint(int degrees) {
        // Only the four right angles are accepted; any other value throws before the stored hint
        // changes.
        if (degrees == 0 || degrees == 90 || degrees == 180 || degrees == 270) {
            mOrientationHint = degrees;
        } else {
            throw new IllegalArgumentException("Unsupported angle: " + degrees);
        }
    }

    @Override
    public void start() {
        // Ignored unless the muxer is initialised and not yet started; a negative native result
        // throws and leaves mState at 1.
        if (mState.get() != 1) return;
        int ret = _start(mNativeMuxerObject, mMetaData);
        if (ret < 0) throw new IllegalStateException("TronMuxer start ret: " + ret);
        mState.set(2);
        mFirstVideoTimestamps = 0;
        mFirstAudioTimestamps = 0;
    }

    @Override
    public void stop() {
        // Allowed after init or start; mState is not changed here, so a stopped muxer still counts
        // as started.
        if (mState.get() != 1 && mState.get() != 2) return;
        int ret = _stop(mNativeMuxerObject);
        if (ret < 0) {
            throw new IllegalStateException("TronMuxer stop ret: " + ret);
        }
    }

    @Override
    public int addTrack(MediaFormat format) {
        synchronized (mLock) {
            boolean isAudioTrack = isAudioMIME(format);
            int index = -1;
            if (!isAudioTrack) {
                // Only width and height are mandatory; bitrate, I-frame interval and has-b-frame
                // default to 0, and frame rate defaults to 30, when absent.
                int bitrate = getIntegerFromFormat(format, MediaFormat.KEY_BIT_RATE, 0);
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                int frameRate = getIntegerFromFormat(format, MediaFormat.KEY_FRAME_RATE, 30);
                int iFrameInterval = getIntegerFromFormat(format, MediaFormat.KEY_I_FRAME_INTERVAL, 0);
                int hasBFrame = getIntegerFromFormat(format, "has-b-frame", 0);
                // profile 设置为0
                int profile = 0;
                // 获取CSD
                byte[] csdBufferArray = null;
                int csdLength = 0;
                // Codec config is passed only when both csd-0 and csd-1 are present; they are
                // concatenated, so capacities of 20 and 8 give a 28-byte array, and put reads each
                // source from its position and advances it.
                if (format.containsKey(CSD_0) && format.containsKey(CSD_1)) {
                    ByteBuffer csd0Buffer = format.getByteBuffer(CSD_0);
                    ByteBuffer csd1Buffer = format.getByteBuffer(CSD_1);
                    if (csd0Buffer != null && csd1Buffer != null) {
                        int csdBufferSize = csd0Buffer.capacity() + csd1Buffer.capacity();
                        ByteBuffer csdBuffer = ByteBuffer.allocate(csdBufferSize);
                        csdBuffer.put(csd0Buffer).put(csd1Buffer);
                        csdBufferArray = csdBuffer.array();
                        csdLength = csdBufferArray.length;
                    }
                }

                int mime = 0;
                index = _addVideoTrack(mNativeMuxerObject, mime, bitrate, width, height, frameRate, iFrameInterval,
                        hasBFrame, profile, mOrientationHint, csdBufferArray, csdLength);
                // The native result is replaced by the fixed index, so callers always get 2 for
                // video.
                index = mVideoTrackIndex;
            } else {
                if (format.containsKey(CSD_0)) {
                    mAudioCSD0 = format.getByteBuffer(CSD_0);
                    Logger2.info(TAG, "get audio csd-0: " + mAudioCSD0);
                    // array() requires a heap-backed csd-0 buffer, and the whole backing array is
                    // passed as codec config.
                    byte[] csdBufferArray = mAudioCSD0.array();
                    index = _addAudioTrack(mNativeMuxerObject, 0,
                            AudioConfig.SampleFormat.AV_SAMPLE_FMT_S16.ordinal(),
                            format.getInteger(MediaFormat.KEY_BIT_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                            format.getInteger(MediaFormat.KEY_SAMPLE_RATE), csdBufferArray, csdBufferArray.length);
                } else {
                    index = _addAudioTrack(mNativeMuxerObject, 0,
                            AudioConfig.SampleFormat.AV_SAMPLE_FMT_S16.ordinal(),
                            format.getInteger(MediaFormat.KEY_BIT_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                            format.getInteger(MediaFormat.KEY_SAMPLE_RATE), null, 0);
                }
                // Audio always reports index 1; the native muxer receives the S16 sample format
                // plus the bitrate, channel count and sample rate, all of which must be present in
                // the format.
                index = mAudioTrackIndex;
            }
            return index;
        }
    }

    /**
     * Any exception from getInteger, such as one for a missing key, leaves the caller's default in
     * value.
     */
    private int getIntegerFromFormat(MediaFormat format, String key, int value) {
        try {
            value = format.getInteger(key);
        } catch (Throwable error) {
            // missing key: keep the default value
        }
        return value;
    }

    private boolean isAudioMIME(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        // A missing or empty MIME type is treated as video.
        if (!TextUtils.isEmpty(mime)) {
            if (mime.startsWith("audio/")) {
                return true;
            }
        }
        return false;
    }

    public void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // This overload throws when not started, while the Muxer override returns -1; the check
        // runs outside mLock.
        if (mState.get() != 2) {
            throw new IllegalStateException("Wrong State: " + mState.get());
        }
        synchronized (mLock) {
            int skip = hasStartCode(byteBuf) ? 4 : 0;
            // Advances the caller's BufferInfo.offset by 4 and shrinks the copy by 4, dropping the
            // leading bytes.
            bufferInfo.offset += skip;
            byte[] sampleBytes = new byte[bufferInfo.size - skip];
            // Direct buffers are read by moving position to the offset; heap buffers are copied
            // from the backing array at that offset.
            if (byteBuf.isDirect()) {
                byteBuf.position(bufferInfo.offset);
                byteBuf.get(sampleBytes, 0, sampleBytes.length);
            } else {
                System.arraycopy(byteBuf.array(), bufferInfo.offset, sampleBytes, 0, sampleBytes.length);
            }
            if (trackIndex == mVideoTrackIndex) {
                if (mFirstVideoTimestamps == 0) {
                    Logger2.info(TAG, "mFirstVideoTimestamps:" + bufferInfo.presentationTimeUs);
                    mFirstVideoTimestamps = bufferInfo.presentationTimeUs;
                }
                // Any positive flags value, not only the key-frame bit, marks the sample as a key
                // frame; audio flags are passed unchanged.
                int keyFrame = bufferInfo.flags > 0 ? 1 : 0;
                // Both timestamp and DTS are rebased: with a first sample at 1000000 us, a sample
                // at 1033333 us is written at 33333 us.
                _writeVideoData(mNativeMuxerObject, sampleBytes, sampleBytes.length,
                        bufferInfo.presentationTimeUs - mFirstVideoTimestamps, keyFrame,
                        bufferInfo.presentationTimeUs - mFirstVideoTimestamps);
            } else if (trackIndex == mAudioTrackIndex) {
                if (mFirstAudioTimestamps == 0) {
                    Logger2.info(TAG, "mFirstAudioTimestamps:" + bufferInfo.presentationTimeUs);
                    mFirstAudioTimestamps = bufferInfo.presentationTimeUs;
                }
                _writeAudioData(mNativeMuxerObject, sampleBytes, sampleBytes.length,
                        bufferInfo.presentationTimeUs - mFirstAudioTimestamps, bufferInfo.flags);
            }
        }
    }

    // 检查绝对位置1到3的字节是否都为0
    private boolean hasStartCode(ByteBuffer byteBuf) {
        // Reads use absolute get, so the buffer position does not move; the loop visits indices 3,
        // 2 and 1, leaving index 0 unchecked, and buffers of 4 bytes or fewer never match.
        int limit = byteBuf.limit();
        if (limit <= 4) {
            return false;
        }
        for (int i = 4; --i > 0;) {
            if (byteBuf.get(i) != 0) {
                return false;
            }
        }
        return true;
    }

    public boolean isSupportedFormat(int format) {
        // The format argument is not consulted; the answer only shows whether the native libraries
        // loaded.
        TronApi.loadTronLib();
        return TronApi.isTronAvLoaded();
    }

    @Override
    public int writeSampleData(int trackIndex, ByteBuffer byteBuf, SampleInfo sampleInfo) {
        if (mState.get() != 2) {
            return -1;
        }
        // A null buffer or BufferInfo returns -1 instead of throwing; a null sampleInfo itself
        // would throw NullPointerException.
        if (byteBuf == null || null == sampleInfo.bufferInfo) {
            return -1;
        }
        synchronized (mLock) {
            int skip = 0;
            if (hasStartCode(byteBuf)) {
                sampleInfo.bufferInfo.offset += 4;
                skip = 4;
            }
            byte[] sampleBytes = new byte[sampleInfo.bufferInfo.size - skip];
            Logger2.info(TAG, "offset %d size %d ",byteBuf.position(),sampleInfo.bufferInfo.size);
            if (byteBuf.isDirect()) {
                byteBuf.position(sampleInfo.bufferInfo.offset);
                byteBuf.get(sampleBytes, 0, sampleBytes.length);
            } else {
                System.arraycopy(byteBuf.array(), sampleInfo.bufferInfo.offset, sampleBytes, 0, sampleBytes.length);
            }
            if (trackIndex == mVideoTrackIndex) {
                if (mFirstVideoTimestamps == 0) {
                    Logger2.info(TAG, "mFirstVideoTimestamps:" + sampleInfo.bufferInfo.presentationTimeUs);
                    mFirstVideoTimestamps = sampleInfo.bufferInfo.presentationTimeUs;
                }
                int keyFrame = sampleInfo.bufferInfo.flags > 0 ? 1 : 0;
                _writeVideoData(mNativeMuxerObject, sampleBytes, sampleBytes.length,
                        sampleInfo.bufferInfo.presentationTimeUs - mFirstVideoTimestamps, keyFrame,
                        sampleInfo.bufferInfo.presentationTimeUs - mFirstVideoTimestamps);
            } else if (trackIndex == mAudioTrackIndex) {
                if (mFirstAudioTimestamps == 0) {
                    Logger2.info(TAG, "mFirstAudioTimestamps:" + sampleInfo.bufferInfo.presentationTimeUs);
                    mFirstAudioTimestamps = sampleInfo.bufferInfo.presentationTimeUs;
                }
                _writeAudioData(mNativeMuxerObject, sampleBytes, sampleBytes.length,
                        sampleInfo.bufferInfo.presentationTimeUs - mFirstAudioTimestamps, sampleInfo.bufferInfo.flags);
            }
            // 0 is returned even when trackIndex matches neither stream and nothing is written,
            // and native write results are not checked.
            return 0;
        }
    }

    @Override
    public void release() {
        // Called whatever the mState or handle value; mState is not cleared afterwards.
        _release(mNativeMuxerObject);
    }

    private native long _init(String path, int container);

    private native int _release(long object);

    private native int _writeVideoData(long object, byte[] data, int size, long timestampUs, int keyFrame,
                                       long videoDts);

    private native int _writeAudioData(long object, byte[] data, int size, long timestampUs, int flags);

    private native int _addAudioTrack(long mNativeMuxerObject, int mime, int format, long bitrateInKbps, int channelCount,
                                      int sampleRate, byte[] csd, int csdLength);

    private native int _addVideoTrack(long mNativeMuxerObject, int mime, long bitrateInKbps, int width, int height,
                                      int frameRate, int iFrameInIntervalSeconds, int hasBFrame, int profile,
                                      int orientationHint, byte[] csd, int csdLength);

    private native int _start(long object, String metaData);

    private native int _stop(long object);

}
