/*
 * Records a video through the detection algorithm into a newly created file, encrypts it with the
 * salt given at start, and reports outcomes through the config's base callback. startRecord stores
 * the salt and path and registers the callback. stopRecord stores the duration that the success
 * handler later passes on with the encrypted path.
 */
package com.valdanor.pinduoduo.faceantispoofing.core;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.faceantispoofing.config.DetectConfig;
import com.valdanor.pinduoduo.faceantispoofing.init.FaceInitShell;

/**
 * About: 录像管理器
 */
public class DetectionStatus {

    /**
     * Supplies the base callback that receives every outcome.
     */
    private final DetectConfig controller;

    // 记录过程中的视频存放的地址
    private String videoPath;
    // 视频加密过程需要使用的key
    private String salt;
    // 录制总时长
    private int recordDuration;

    public DetectionStatus(DetectConfig controller) {
        this.controller = controller;
    }

    /**
     * 开始录制
     *
     * @param salt salt
     */
    public void startRecord(String salt) {
        this.salt = salt;

        /* init video path */
        videoPath = FileUtil.getFilePath("video_" + System.currentTimeMillis() + ".mp4");
        // A non-null result from createFile counts as success; on failure nothing is reported to
        // the callback and detection never starts.
        boolean createSuccess = FileUtil.createFile(videoPath) != null;
        Logger2.info("FaceAntiSpoofing.RecordManager", "video path: " + videoPath + ", create video file: " + createSuccess);
        if (!createSuccess) {
            Logger2.error("FaceAntiSpoofing.RecordManager", "create video file error");
            return;
        }
        // onTimeout is invoked once the file exists, before detection starts.
        controller.getBaseCallback().onTimeout();

        // 开始录制
        FaceInitShell.getAlgorithm().startDetect(videoPath, new RecordCallback() {
            @Override
            public void onRecordSuccess() {
                // The field is read when the callback runs, so a later startRecord call's salt
                // would apply; a null or empty salt returns here, leaving the raw file in place
                // with no callback.
                if (TextUtils.isEmpty(DetectionStatus.this.salt)) {
                    Logger2.error("FaceAntiSpoofing.RecordManager", "video salt is null or empty");
                    return;
                }

                Logger2.info("FaceAntiSpoofing.RecordManager", "record success, path is:" + videoPath);
                String encryptedFile = FileUtil.getFilePath("video_" + System.currentTimeMillis() + "_.mp4");
                boolean encryptSuccess = CipherUtil.encryptFile(DetectionStatus.this.salt, videoPath, encryptedFile);
                // The raw video is deleted whether or not encryption succeeded.
                FileUtil.removeFile(videoPath);
                if (!encryptSuccess) {
                    Logger2.error("FaceAntiSpoofing.RecordManager", "encrypt video file error");
                    // -1 marks encryption failure.
                    controller.getBaseCallback().onProgress(-1);
                    return;
                }

                // recordDuration is the value from the last effective stopRecord, or 0 if none.
                controller.getBaseCallback().onImageError(encryptedFile, recordDuration);
            }

            @Override
            public void onRecordError(int code) {
                Logger2.error("FaceAntiSpoofing.RecordManager", "record video error: " + code);
                controller.getBaseCallback().onProgress(code);
            }
        });
    }


    /**
     * 停止录像
     *
     * @param recordDuration recordDuration
     */
    public void stopRecord(int recordDuration) {
        if (FaceInitShell.getAlgorithm().isDetecting()) {
            FaceInitShell.getAlgorithm().stopDetect();
            // The duration is kept only when detection was running.
            this.recordDuration = recordDuration;
        } else {
            Logger2.info("FaceAntiSpoofing.RecordManager", "not record ing");
        }
    }




    /**
     * 录像输出回调
     */
    public interface RecordCallback {

        /**
         * 回调录像成功
         */
        void onRecordSuccess();

        /**
         * 回调录像失败
         *
         * @param code 错误码
         */
        void onRecordError(int code);
    }


}
