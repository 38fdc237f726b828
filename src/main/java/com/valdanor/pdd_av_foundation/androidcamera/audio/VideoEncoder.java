/*
 * Configures a hardware MediaCodec video encoder that takes its input through a Surface, as a
 * VideoFrameInput subclass. The constructor fixes the speed-change flag and reads the A/B switch
 * that forces CBR. initMediaCodec builds an H.264 or H.265 MediaFormat, then creates and
 * configures the codec, obtains its input surface and starts it, returning 0 or -3000.
 * setEglContext then hands that stored input surface, the shared EGL context, the texture id and
 * the source rotation to the GL record renderer.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.SystemClock;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.pdd_av_foundation.androidcamera.config.VideoConfigAdapter;
import com.valdanor.pdd_av_foundation.androidcamera.muxer.MediaMuxerManager;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.MediaCodecHelper;

import java.io.IOException;

/**
 * 硬编码线程
 */
public class VideoEncoder extends VideoFrameInput {


    /**
     * 变倍速变化的门限值
     */
    final float speedEpsilon = 0.001f;

    /**
     * When set, this A/B switch forces CBR for both codecs, whatever config.isUseCbr() returns.
     */
    private boolean bitmodeChangeEnabled;

    /* 硬编码线程*/
    public VideoEncoder(MediaMuxerManager muxerManager, EncoderListener listener, VideoConfigAdapter config, Resolution recordSize) {
        super(muxerManager, listener, config, recordSize);
        bitmodeChangeEnabled = AbTestManager.getBoolean("ab_record_change_bitmode_6230", false);
        tag = "MediaRecorder" + "#HWVideoEncoderRunnable";
        // A speed within 0.001 of 1.0 counts as unchanged: 1.0005 gives false, while 0.5 or 1.002
        // give true.
        if(Math.abs(config.getSpeed() - 1.0f) < speedEpsilon){
            speedChanged = false;
        }else{
            speedChanged = true;
        }
    }

    /**
     * 重写初始化硬编码方法
     */
    @Override
    protected int initMediaCodec() throws IOException {
        // Returns 0 on success and -3000 if start throws; exceptions from createEncoderByType,
        // configure or createInputSurface propagate to the caller, and the stage timings only feed
        // logs.
        long startTime = SystemClock.elapsedRealtime();
        MediaFormat mediaFormat;
        String codecType;
        // codecType 2 selects HEVC; any other value, including 0, selects AVC.
        if (this.codecType == 2) {
            codecType = "video/hevc";
            mediaFormat = createHevcFormat();
        } else {
            codecType = "video/avc";
            mediaFormat = createAvcFormat();
        }
        Logger2.info(tag, "stage1 cost: " + (SystemClock.elapsedRealtime() - startTime));

        long stageStartTime = SystemClock.elapsedRealtime();
        // 创建编码器
        codec = MediaCodec.createEncoderByType(codecType);
        Logger2.info(tag, "stage2 cost: " + (SystemClock.elapsedRealtime() - stageStartTime));

        stageStartTime = SystemClock.elapsedRealtime();
        // 配置编码器
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Logger2.info(tag, "stage3 cost: " + (SystemClock.elapsedRealtime() - stageStartTime));

        stageStartTime = SystemClock.elapsedRealtime();
        Logger2.info(tag, "create mEncoderInputSurface");
        // MediaCodec needs createInputSurface between configure and start; setEglContext later
        // passes this surface to the GL renderer.
        inputSurface = codec.createInputSurface();
        Logger2.info(tag, "stage4 cost: " + (SystemClock.elapsedRealtime() - stageStartTime));

        stageStartTime = SystemClock.elapsedRealtime();
        try {
            codec.start();
        } catch (Exception e) {
            Logger2.error(tag, "start fail: " + Log.getStackTraceString(e));
            return -3000;
        }
        Logger2.info(tag, "stage5 cost: " + (SystemClock.elapsedRealtime() - stageStartTime));

        Logger2.info(tag, "initMediaCodecWithFormat cost: " + (SystemClock.elapsedRealtime() - startTime));
        return 0;
    }

    /**
     * Builds the H.264 format from recordSize and config, picking CBR when either the A/B switch
     * or config.isUseCbr() is true and VBR only when both are false.
     */
    private MediaFormat createAvcFormat() {
        Logger2.info(tag, "configAVCFormat" + " -> h.264");

        /*
         *  1. 宽高的对齐方式
         */
        int recordWidth = recordSize.getWidth();
        int recordHeight = recordSize.getHeight();
        int codecWidth = recordWidth;
        int codecHeight = recordHeight;
        // Odd dimensions are rounded up to even: with 719x1280, (719 & 1) == 1, so the codec gets
        // 720x1280.
        if ((recordWidth & 1) == 1) {
            codecWidth = recordWidth + 1;
        }
        if ((recordHeight & 1) == 1) {
            codecHeight = recordHeight + 1;
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, codecWidth, codecHeight);
        Logger2.info(tag, "prepare record size " + recordSize);

        /*
         *  2. 颜色格式
         */
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);


        /*
         *  3. 码率
         */
        int bitRate = computeBitRate();
        Logger2.info(tag, "set bitRate:" + bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

        /*
         *  4. 帧率
         */
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, config.getFrameRate());

        /*
         *  5. I帧间隔
         */
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.getIFrameInterval());

        /*
         *  6. Profile
         */
        // 是否要使用高profile
        int[] profile = null;
        // The helper's result is used only when it holds exactly a profile and a level; in every
        // other case, and whenever high profile is off, Baseline at Level 1 is written.
        if (config.isUseHighProfile() == true) {
            profile = MediaCodecHelper.chooseH264ProfileLevel(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        if (profile != null && profile.length == 2) {
            Logger2.info(tag, "profile:0x%x (%d) level:0x%x (%d)",
                    profile[0], profile[0],
                    profile[1], profile[1]
            );
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, profile[0]);
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, profile[1]);
        } else {
            Logger2.info(tag, "profile base level is empty");
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel1);
        }

        /*
        7. 码率模式设置
         */
        if (bitmodeChangeEnabled || config.isUseCbr()) {
            Logger2.info(tag, "use BITRATE_MODE_CBR");
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        } else {
            Logger2.info(tag, "use BITRATE_MODE_VBR");
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        }


        Logger2.info(tag, "getVideoMediaCodec:" + mediaFormat.toString());
        return mediaFormat;
    }

    /**
     * Follows createAvcFormat step by step, with the HEVC mime type, the same even rounding and
     * bitrate-mode rule, and chooseH265ProfileLevel for the high-profile case.
     */
    private MediaFormat createHevcFormat() {
        Logger2.info(tag, "configHEVCFormat" + " -> h.265");

        /*
         *  1. 宽高的对齐方式
         */
        int recordWidth = recordSize.getWidth();
        int recordHeight = recordSize.getHeight();
        int codecWidth = recordWidth;
        int codecHeight = recordHeight;
        if ((recordWidth & 1) == 1) {
            codecWidth = recordWidth + 1;
        }
        if ((recordHeight & 1) == 1) {
            codecHeight = recordHeight + 1;
        }
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, codecWidth, codecHeight);
        Logger2.info(tag, "prepare record size " + recordSize);

        /*
         *  2. 颜色格式
         */
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        /*
         *  3. 码率
         */
        int bitRate = computeBitRate();
        Logger2.info(tag, "set bitRate:" + bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

        /*
         *  4. 帧率
         */
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, config.getFrameRate());

        /*
         *  5. I帧间隔
         */
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.getIFrameInterval());

        /*
         *  6. Profile
         */
        // 是否要使用高profile
        int[] profile = null;
        if (config.isUseHighProfile() == true) {
            profile = MediaCodecHelper.chooseH265ProfileLevel(MediaFormat.MIMETYPE_VIDEO_HEVC);
        }
        // As in the AVC path, a result of any length other than two is ignored.
        if (profile != null && profile.length == 2) {
            Logger2.info(tag, "profile:%x (%d) level:%x (%d)",
                    profile[0], profile[0],
                    profile[1], profile[1]);
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, profile[0]);
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, profile[1]);
        } else {
            Logger2.info(tag, "profile base level is empty");
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel1);
        }

        /*
        7. 码率模式设置
         */
        if (bitmodeChangeEnabled || config.isUseCbr()) {
            Logger2.info(tag, "use BITRATE_MODE_CBR");
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        } else {
            Logger2.info(tag, "use BITRATE_MODE_VBR");
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        }

        Logger2.info(tag, "getVideoMediaCodec:" + mediaFormat.toString());
        return mediaFormat;
    }

    /**
     * Blocks until the renderer's loop has prepared the surface or stopped, because
     * GLRecordRenderer.setEglContext waits on its condition; if inputSurface is still null,
     * internalPrepare fails and the render loop ends.
     */
    @Override
    public void setEglContext(EGLContext eglContext, int textureId) {
        if (glRenderer != null) {
            glRenderer.setEglContext(eglContext, textureId, inputSurface, frameSource.getRotation());
        }
        // Set even when no renderer exists.
        surfaceReady = true;
    }
}
