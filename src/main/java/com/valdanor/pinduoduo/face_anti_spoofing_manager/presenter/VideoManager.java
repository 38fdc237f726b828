/*
 * Manages the recorded liveness video: it keeps the video's path, uploads it at most once, or
 * deletes it. Two latches order the work. recordLatch opens when recording ends, fails or the
 * component is released, and the upload task on the thread pool waits on it before reading
 * videoPath. uploadLatch opens on every upload outcome, after which uploadSuccess holds the
 * result. The upload asks faceSdk for a URL for the file, then sends an UploadUrlRequest carrying
 * that URL.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlRequest;
import com.valdanor.pinduoduo.faceantispoofing.callback.FaceAntiSpoofingCallback;
import com.valdanor.pinduoduo.faceantispoofing.core.FileUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VideoManager extends PresenterComponent implements FaceAntiSpoofingCallback {

    public boolean uploadSuccess;
    private final CountDownLatch recordLatch = new CountDownLatch(1);
    public final CountDownLatch uploadLatch = new CountDownLatch(1);
    /**
     * Set by the first tryUploadVideo and never cleared, so later calls, including retryUpload,
     * return without uploading.
     */
    private boolean uploading;
    private String videoPath;

    public VideoManager(PresenterConfig config, PresenterCallback callback) {
        super(config, callback);
    }

    @Override
    protected String getLogTag() {
        return "FaceAntiSpoofing.VideoManager";
    }

    @Override
    public void onImageError(String path, int where) {
        Logger2.info("FaceAntiSpoofing.VideoManager", "[onVideoRecorded] scene:" + where);
        // The path is stored before the latch is counted down, so a waiting upload task sees it.
        this.videoPath = path;
        recordLatch.countDown();

        //当回调为空或场景不是 1、2 时删除视频文件
        if (callback == null || (where != 1 && where != 2)) {
            deleteVideoFile();
        } else {
            // Scene 2 uploads at once with identifyResult 3. Scene 1 keeps the file until
            // handleScene or retryUpload starts an upload.
            if (where == 2) {
                tryUploadVideo(3);
            } else {
                Logger2.info("FaceAntiSpoofing.VideoManager", "video ready but not now");
            }
        }
    }

    @Override
    public void onProgress(int error) {
        Logger2.error("FaceAntiSpoofing.VideoManager", "[onRecordError] error code: " + error);
        if (listener != null) {
            listener.onRecordError(error);
        }
        // release up lock.
        recordLatch.countDown();
    }

    private void tryUploadVideo(final int scene) {
        Logger2.info("FaceAntiSpoofing.VideoManager", "[tryUploadVideo] " + scene);
        if (uploading || callback == null) {
            Logger2.info("FaceAntiSpoofing.VideoManager", "[tryUploadVideo] video upload called or released");
            return;
        }
        uploading = true;
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.FAS,
                "FaceAntiSpoofing.VideoManager#uploadVideo", () -> uploadVideo(scene));
    }

    private void uploadVideo(int scene) {
        boolean timeout = false;
        try {
            // Waits at most 10 seconds for the recording. On interruption, timeout stays false and
            // the code goes on with whatever path is set.
            timeout = !recordLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Logger2.error("FaceAntiSpoofing.VideoManager", e.getMessage());
        }
        // Example: handleScene(3) before recording ends calls tryUploadVideo(4), whose task blocks
        // above until onImageError sets the path. A deleted file leaves an empty path and ends the
        // upload here.
        if (timeout || TextUtils.isEmpty(videoPath)) {
            uploadLatch.countDown();
            return;
        }
        Logger2.info("FaceAntiSpoofing.VideoManager", "[uploadVideo] " + scene);

        final UploadUrlRequest request = new UploadUrlRequest();
        request.faceAppId = faceAppId;
        request.lastActionType = config.lastLivenessActionType;
        request.livenessVersion = "2";
        request.identifyResult = scene;
        request.ticket = getTicket();
        request.metaId = config.metaId;
        request.extraInfoJson = JsonFormatUtils.toJson(session.getExtraInfo());
        faceSdk.fetchUrl(videoPath, url -> requestUpload(request, url));
    }

    private void requestUpload(UploadUrlRequest request, String url) {
        Logger2.info("FaceAntiSpoofing.VideoManager", "[uploadVideo] url: " + url);
        if (TextUtils.isEmpty(url)) {
            uploadLatch.countDown();
            return;
        }
        request.videoUrl = url;
        faceSdk.uploadVideo(request, this::onUploadResult);
    }

    private void onUploadResult(boolean success) {
        Logger2.info("FaceAntiSpoofing.VideoManager", "[uploadVideo] result: " + success);
        uploadSuccess = success;
        uploadLatch.countDown();
    }

    private void deleteVideoFile() {
        Logger2.info("FaceAntiSpoofing.VideoManager", "[deleteVideoFile] " + TextUtils.isEmpty(videoPath));
        FileUtil.removeFile(videoPath);
        videoPath = "";
    }

    /**
     * Scene 5 deletes the file. Any other scene starts an upload tagged with identifyResult 4
     * instead of the given scene.
     */
    public void handleScene(int scene) {
        if (scene != 5) {
            tryUploadVideo(4);
        } else {
            deleteVideoFile();
        }
    }

    public void retryUpload(int scene) {
        tryUploadVideo(scene);
    }

    @Override
    public void release() {
        super.release();
        deleteVideoFile();
        recordLatch.countDown();
        uploadLatch.countDown();
    }
}
