/*
 * Runs playback of mixed audio files: an AudioPlayer pulls mixed PCM from an AudioFileMixDataProbe
 * and plays it. It can also forward every played buffer to the shared AudioEngineSession. Files
 * are loaded into the probe, which is created lazily, so loading can happen before or after
 * startAudioMix. Played samples are counted from the player callback to estimate position, and
 * seekTo resets that count. stopAudioMix stops the player, then the mixer, and drops the probe
 * along with its loaded files. Every public method except getFilePlayerPosition is synchronized on
 * the instance.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.dratalix.audio.audioenginesdk.stream.ImRtcBase;
import com.valdanor.logger.Logger2;

import java.nio.ByteBuffer;

public class AudioMultiFilesPlayer {

    private final String TAG = "audio_engine AMix";

    private static final float DEFAULT_VOLUME = 1.0f;

    /**
     * 结果码：成功
     */
    public static final int AUDIO_MIX_OK = 0;
    /**
     * 初始化播放设备失败
     */
    public static final int AUDIO_MIX_INIT_PLAY_ERROR = 1;
    /**
     * 开始播放错误，启动线程失败
     */
    public static final int AUDIO_MIX_PLAY_ERROR = 2;
    /**
     * 添加文件数据失败
     */
    public static final int AUDIO_MIX_ADD_FILE_ERROR = 3;
    /**
     * 开启混音模块错误
     */
    public static final int AUDIO_MIX_START_MIX_ERROR = 4;

    /**
     * Returned by loadAudioFile when the probe's load reports -2.
     */
    public static final int AUDIO_MIX_ADD_FILE_NOT_EXIT = 5;

    public static final int AUDIO_MIX_FILE_ID_NOT_EXIST = 6;

    private AudioPlayer audioPlayer;

    /**
     * Rate and channel count are fixed here; the probe, the player and the forwarded frames all
     * use them.
     */
    private int sampleRate = 44100;
    private int channels = 1;
    /**
     * Written from the player's data callback; seekTo and stopAudioMix reset it and baseTime.
     */
    private long playedSampleCount = 0;
    private long baseTime = 0;

    private boolean isRunning = false;

    /**
     * When true, pause and play also pause and resume the probe's mixer; pauseThread and
     * resumeThread always do.
     */
    public boolean mIsAbPauseResume = true;

    private IAudioMixEvent event = null;

    /**
     * Set to null by stopAudioMix; the load, start and stop paths create a new one when it is
     * null.
     */
    private AudioFileMixDataProbe audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);

    public AudioMultiFilesPlayer() {
    }

    public AudioMultiFilesPlayer(IAudioMixEvent event) {
        this.event = event;
    }

    /** 开启混音模块，并开始播放混音模块的音频
     *
     * @param publish 混音模块音频是否需要发送
     * @return AUDIO_MIX_OK: 成功 AUDIO_MIX_INIT_PLAY_ERROR: 初始化播放设备失败 AUDIO_MIX_PLAY_ERROR: 开始播放错误，启动线程失败
     */
    public synchronized int startAudioMix(final boolean publish) {

        Logger2.i(TAG, "startAudioMix:" + publish);
        // A second start while running returns at once, so its publish flag does not change the
        // session's routing.
        if (isRunning) {
            Logger2.i(TAG, "running");
            return AUDIO_MIX_OK;
        }

        if (audioDataProbe == null)
            audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);

        audioDataProbe.startMixer();
        if (publish) {
            AudioEngineSession.shareInstance().startMixPlayerData(false);
        } else {
            AudioEngineSession.shareInstance().stopMixPlayerData(false);
        }

        // Any leftover player, including one whose initPlay failed, is stopped before a new one
        // reads from the same probe.
        if (audioPlayer != null) {
            audioPlayer.stopPlay();
            audioPlayer = null;
        }

        audioPlayer = new AudioPlayer(audioDataProbe, false);

        int status = audioPlayer.initPlay(sampleRate, channels);
        // isRunning stays false on an init failure, so a later call tries again.
        if (status != AUDIO_MIX_OK) {
            return status;
        }

        status = audioPlayer.startPlay(new PlayDataCallback() {
            @Override
            public void onPlayDataCallback(ByteBuffer buffer) {
                int bufLen = buffer.capacity();
                // Counts 2 bytes per sample and ignores tempo; e.g. a 2048-byte buffer adds 1024
                // samples, about 23,220 us at 44100 Hz mono.
                playedSampleCount += bufLen / 2;
                if (publish) {
                    // The frame carries the buffer capacity, the fixed rate and channels, and
                    // SystemClock.elapsedRealtime() as its timestamp.
                    AudioEngineSession.shareInstance().inputAudioFromOtherSource(new ImRtcBase.RtcAudioFrame(buffer, buffer.capacity(),
                            sampleRate, channels, 2, SystemClock.elapsedRealtime()));
                }
            }

            @Override
            public void onPlayDataFinished() {
                if (event != null)
                    event.onAudioMixFinished();
            }

            @Override
            public void onPlayDataError() {
                if (event != null)
                    event.onAudioMixError();
            }

            @Override
            public void onPlayerStart() {
                if (event != null)
                    event.onAudioMixStart();
            }
        });

        // isRunning is set whatever startPlay returned, so later starts return AUDIO_MIX_OK until
        // stopAudioMix is called.
        isRunning = true;
        return status;
    }

    /**
     * 关闭混音模块，关闭后所有的播放功能会同时关闭
     */
    public synchronized void stopAudioMix() {
        // The player stops before the mixer, so no buffers are pulled from a stopped mixer.
        if (audioPlayer != null) {
            audioPlayer.stopPlay();
            audioPlayer = null;
        }

        isRunning = false;

        if (audioDataProbe != null) {
            audioDataProbe.stopMixer();
            audioDataProbe = null;
        }

        baseTime = 0;
        playedSampleCount = 0;
    }

    /**
     * 加载需要混音的文件，需要设置fileID
     * 该接口可以循环调用，加载多个文件
     *
     * @param path 文件地址
     * @param fileId 文件ID
     * @param mixLoop 混音的时候循环
     * @return AUDIO_MIX_OK: 成功 AUDIO_MIX_ADD_FILE_NOT_EXIT: 文件不存在 AUDIO_MIX_ADD_FILE_ERROR: 加载文件数据失败
     */
    public synchronized int loadAudioFile(String path, int fileId, boolean mixLoop) {
        if (audioDataProbe == null)
            audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);
        // This overload never sets otherLoop. A status of -2 maps to file-not-exist, any other
        // negative value to load error, and 0 or more to success.
        int status = audioDataProbe.loadFile(path, fileId, mixLoop, false);
        if (status < 0) {
            Logger2.i(TAG, "loadAudioFile status:" + status);
            if (status == -2)
                return AUDIO_MIX_ADD_FILE_NOT_EXIT;
            return AUDIO_MIX_ADD_FILE_ERROR;
        }
        // Each successful load resets that file's volume to 1.0.
        audioDataProbe.setVolume(fileId, DEFAULT_VOLUME);
        return AUDIO_MIX_OK;
    }

    /**
     * 加载需要混音的文件，需要设置fileID
     * 该接口可以循环调用，加载多个文件
     *
     * @param path 文件地址
     * @param fileId 文件ID
     * @param mixLoop 混音的时候循环
     * @param otherLoop 文件循环播放
     * @return AUDIO_MIX_OK: 成功 -1: 文件地址为空 AUDIO_MIX_ADD_FILE_NOT_EXIT: 文件不存在 AUDIO_MIX_ADD_FILE_ERROR: 加载文件数据失败
     */
    public synchronized int loadAudioFile(String path, int fileId, boolean mixLoop, boolean otherLoop) {
        // -1 is not one of the AUDIO_MIX_ codes; callers must check for it separately.
        if (path == null) {
            Logger2.i(TAG, "file path is null");
            return -1;
        }

        if (audioDataProbe == null)
            audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);
        int status = audioDataProbe.loadFile(path, fileId, mixLoop, otherLoop);
        if (status < 0) {
            Logger2.i(TAG, "loadAudioFile status:" + status);
            if (status == -2)
                return AUDIO_MIX_ADD_FILE_NOT_EXIT;
            return AUDIO_MIX_ADD_FILE_ERROR;
        }
        audioDataProbe.setVolume(fileId, DEFAULT_VOLUME);
        return AUDIO_MIX_OK;
    }

    /**
     * 根据fileID，开始对应文件播放
     *
     * @param fileId 文件ID
     */
    public synchronized void startFileMix(int fileId) {
        if (audioDataProbe != null)
            audioDataProbe.startFileMixer(fileId);
    }

    public synchronized void removeFileId(int fileId) {
        if (audioDataProbe != null) {
            audioDataProbe.removeFile(fileId);
        }
    }


    /**
     * 根据fileID，设置这个文件的相对音量
     * 默认为1.0
     *
     * @param fileId 文件ID
     * @param volume 0-1f
     */
    public synchronized void setVolume(int fileId, float volume) {
        if (audioDataProbe != null)
            audioDataProbe.setVolume(fileId, volume);
    }

    /**
     * 获得当前的播放进度
     *
     * @return 播放微秒数
     */
    public long getFilePlayerPosition() {
        // Not synchronized, so it may read the counters mid-update from the callback thread. E.g.
        // baseTime 5,000,000 plus 88200 samples at 44100 mono gives 7,000,000 us.
        long fakeCurrent = playedSampleCount * 1000L * 1000L / (sampleRate * channels) + baseTime;
        return fakeCurrent;
    }

    /**
     * 获得当前的播放进度
     *
     * @return 播放微秒数
     */
    public synchronized long getCurrentPositionUs() {
        long position = 0;
        // Returns 0 when no player exists, for example before start or after stop.
        if (audioPlayer != null)
            position = audioPlayer.getCurrentPositionUs();

        return position;
    }

    /**
     * 返回文件播放时长
     *
     * @param fileId 文件ID
     * @return 播放时长
     */
    public synchronized long getDuration(int fileId) {
        // Returns 0 when no probe exists.
        if (audioDataProbe != null)
            return audioDataProbe.getFileDuration();

        return 0;
    }

    /**
     * 根据文件ID，seek对应的文件
     *
     * @param fileId 文件ID
     * @param position 需要seek到的时间戳，单位us
     */
    public synchronized void seekTo(int fileId, long position) {
        if (audioDataProbe != null) {
            audioDataProbe.seekTo(fileId, position);
            // Both this class's counters and the probe's are reset, so both position estimates
            // restart from the target.
            baseTime = position;
            playedSampleCount = 0;
        }
    }

    /**
     * 根据文件ID，设置播放倍速
     *
     * @param fileId 文件ID
     * @param scale : 播放倍速，正常速度为1.0
     */
    public synchronized boolean setPlayRatio(int fileId, float scale) {
        // Returns false when no probe exists; otherwise the probe's answer decides.
        if (audioDataProbe == null)
            return false;

        return audioDataProbe.setPlayRatio(fileId, scale);
    }

    /**
     * 暂停播放
     */
    public synchronized void pause() {
        if (audioPlayer == null)
            return;

        audioPlayer.pause();
        // With mIsAbPauseResume false, only the player pauses and the mixer keeps its state.
        if (mIsAbPauseResume && audioDataProbe != null) {
            audioDataProbe.pause();
        }
    }

    /**
     * 继续播放
     */
    public synchronized void play() {
        if (audioPlayer == null)
            return;

        audioPlayer.play();
        if (mIsAbPauseResume && audioDataProbe != null) {
            audioDataProbe.resume();
        }
    }

    /**
     * 只暂停播放线程
     */
    public synchronized void pauseThread() {
        if (audioPlayer == null)
            return;

        // Unlike pause, this always pauses the probe as well, whatever mIsAbPauseResume is.
        audioPlayer.pauseThread();
        if (audioDataProbe != null) {
            audioDataProbe.pause();
        }
    }

    /**
     * 继续播放线程
     */
    public synchronized void resumeThread() {
        if (audioPlayer == null)
            return;

        audioPlayer.resumeThread();
        if (audioDataProbe != null) {
            audioDataProbe.resume();
        }
    }

    /**
     * 清空所有文件
     */
    public synchronized void removeAllFiles() {
        if (audioDataProbe != null)
            audioDataProbe.removeAllFiles();
    }

}
