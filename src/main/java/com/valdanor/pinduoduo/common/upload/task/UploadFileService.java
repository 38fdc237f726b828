/*
 * Routes every upload and cancel to the task singleton for its kind. Each upload path reads
 * credentials from GalerieService's current implementation. When credentials are present, it
 * builds an ApplicationHostEntity from the upload and signature hosts, marks the request parallel
 * if the implementation asks for it, and hands the request to FileUploadTask, ImageUploadTask,
 * VideoUploadTask or VideoPipelineUploadTask. When they are absent, it reports error 29 "Host
 * Strategy Empty" and finishes the task with that error. Async variants wrap the work in a
 * Runnable kept on req.callback and submit it to GalerieThreadManager, and the cancel methods
 * finish the task with error 18 before marking the request cancelled.
 */
package com.valdanor.pinduoduo.common.upload.task;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.ApplicationHostEntity;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.entity.UploadReq;
import com.valdanor.pinduoduo.common.upload.checksum.AbnormalUploadReporter;
import com.valdanor.pinduoduo.common.upload.config.GalerieThreadManager;
import com.valdanor.pinduoduo.common.upload.config.UploadConfig;
import com.valdanor.pinduoduo.common.upload.task2.UploadCredentials;

public class UploadFileService {

    private static final String TAG = "Galerie.Upload.UploadFileServiceImpl";

    public static UploadFileService getInstance() {
        return UploadFileServiceHolder.INSTANCE;
    }

    /**
     * Touches UploadConfig so its singleton exists before any upload starts.
     */
    private UploadFileService() {
        UploadConfig.getInstance();
    }


    /**
     * 上传文件入口。
     */
    public String uploadFileSync(final FileUploadRequest req) {
        // Credentials are read from the current implementation on every call, so a replacement set
        // through GalerieService applies to later uploads.
        UploadCredentials credentials = GalerieService.getInstance().getGalerieInnerImpl().getCredentials();
        // 如果有上传地址，走该配置
        if (credentials != null) {
            // Built fresh for each call from the upload and signature hosts only; the secret key
            // is not copied into it.
            ApplicationHostEntity entity = ApplicationHostEntity.ApplicationHostBuilder.create()
                    .setApplicationUploadHost(credentials.getUploadHost())
                    .setApplicationSignatureHost(credentials.getSignatureHost())
                    .build();
            Logger2.info(TAG, "get applicationHostEntity:%s", entity.toString());
            req.setHostEntity(entity);
            // This only ever sets the parallel flag to true, so a request already marked parallel
            // stays parallel even when the implementation is not.
            if (GalerieService.getInstance().getGalerieInnerImpl().isParallel()) {
                Logger2.info(TAG, "forceIvp6Domain");
                req.setParallel(true);
            }
            return FileUploadTask.getInstance().syncUpload(req);

        } else {
            // 如果没有上传地址, 直接走回调
            UploadErrorEntity error = UploadErrorEntity.UploadErrorEntityBuilder.create()
                    .setErrorCode(29)
                    .setErrorMsg("Host Strategy Empty")
                    .build();
            // Reports the error before finishing the task with it, and the caller then receives
            // null.
            AbnormalUploadReporter.reportMarmotError(req, error);
            FileUploadTask.getInstance().finishTask(error, req, null);
            return null;
        }
    }

    /**
     * 异步上传文件
     *
     * @param req file upload request
     */
    public void asyncUpload(final FileUploadRequest req) {
        // The Runnable is stored on req.callback before it is submitted and simply calls
        // uploadFileSync. Credentials are therefore read on the worker thread when it runs, not at
        // submit time.
        req.callback = new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "file thread:%s start", Thread.currentThread().getName());
                // Cancellation is checked only when the thread starts; a cancel that arrives later
                // goes through the cancel methods, not through this check.
                if (req.getCancelRequested()) {
                    Logger2.info(TAG, "already canceled, req:%s", req.toString());
                    return;
                }
                uploadFileSync(req);
                Logger2.info(TAG, "file thread:%s end", Thread.currentThread().getName());
            }
        };
        GalerieThreadManager.getInstance().executeUploadTask("UploadFileServiceImpl#asyncUpload",
                req.callback);
    }


    /**
     * 异步取消任务
     */
    public boolean cancelAsyncUpload(UploadReq req) {
        // Any non-null request returns true. A request that is neither a FileUploadRequest nor an
        // ImageUploadRequest gets no finishTask call but is still cancelled.
        if (req == null) {
            return false;
        }
        UploadErrorEntity entity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                .setErrorCode(18)
                .setErrorMsg("Task Is Canceled")
                .build();
        // File, video and pipeline uploads all use FileUploadRequest, so all three are finished
        // through FileUploadTask in this branch.
        if (req instanceof FileUploadRequest) {
            FileUploadTask.getInstance().finishTask(entity, req, null);
        } else if (req instanceof ImageUploadRequest) {
            ImageUploadTask.getInstance().finishTask(entity, req, null);
        }
        Logger2.info(TAG, "cancel task, req:" + req.toString());
        // finishTask with error 18 has already run by the time req.cancel() marks the request.
        req.cancel();
        return true;
    }

    /**
     * Same steps as cancelAsyncUpload, except that the log line comes after cancel().
     */
    public boolean cancelSyncUpload(UploadReq req) {
        if (req == null) {
            return false;
        }
        UploadErrorEntity entity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                .setErrorCode(18)
                .setErrorMsg("Task Is Canceled")
                .build();
        if (req instanceof FileUploadRequest) {
            FileUploadTask.getInstance().finishTask(entity, req, null);
        } else if (req instanceof ImageUploadRequest) {
            ImageUploadTask.getInstance().finishTask(entity, req, null);
        }
        req.cancel();
        Logger2.info(TAG, "cancel task, req:" + req.toString());
        return true;
    }

    /**
     * 上传图片入口。
     */
    public ImageUploadResponse uploadImageSync(final ImageUploadRequest req) {
        // Mirrors uploadFileSync but routes to ImageUploadTask and returns its
        // ImageUploadResponse, or null when credentials are missing.
        UploadCredentials credentials = GalerieService.getInstance().getGalerieInnerImpl().getCredentials();
        // 如果有上传地址，走该配置
        if (credentials != null) {
            ApplicationHostEntity entity = ApplicationHostEntity.ApplicationHostBuilder.create()
                    .setApplicationUploadHost(credentials.getUploadHost())
                    .setApplicationSignatureHost(credentials.getSignatureHost())
                    .build();
            Logger2.info(TAG, "get applicationHostEntity:%s", entity.toString());
            req.setHostEntity(entity);
            if (GalerieService.getInstance().getGalerieInnerImpl().isParallel()) {
                Logger2.info(TAG, "forceIvp6Domain");
                req.setParallel(true);
            }
            return ImageUploadTask.getInstance().uploadImage(req);
        } else {
            // 如果没有上传地址, 直接走回调
            UploadErrorEntity error = UploadErrorEntity.UploadErrorEntityBuilder.create()
                    .setErrorCode(29)
                    .setErrorMsg("Host Strategy Empty")
                    .build();
            AbnormalUploadReporter.reportMarmotError(req, error);
            ImageUploadTask.getInstance().finishTask(error, req, null);
            return null;
        }
    }

    /**
     * 异步上传图片文件
     *
     * @param req image upload request
     */
    public void asyncImageUpload(final ImageUploadRequest req) {
        // Same pattern as asyncUpload: the callback checks for cancellation on the worker thread,
        // then runs uploadImageSync.
        req.callback = new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "image thread:%s start", Thread.currentThread().getName());
                if (req.getCancelRequested()) {
                    Logger2.info(TAG, "already canceled, req:%s", req.toString());
                    return;
                }
                uploadImageSync(req);
                Logger2.info(TAG, "image thread:%s end", Thread.currentThread().getName());
            }
        };
        GalerieThreadManager.getInstance().executeUploadTask("UploadFileServiceImpl#asyncImageUpload",
                req.callback);
    }

    /**
     * 异步上传视频文件
     *
     * @param req video upload request
     */
    public void asyncVideoUpload(final FileUploadRequest req) {
        req.callback = new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "video thread:%s start", Thread.currentThread().getName());
                if (req.getCancelRequested()) {
                    Logger2.info(TAG, "already canceled, req:%s", req.toString());
                    return;
                }
                // The video flag is set before the credentials check, so it is on even for
                // requests that end with error 29.
                req.setVideoUpload(true);
                UploadCredentials credentials = GalerieService.getInstance().getGalerieInnerImpl().getCredentials();
                // 如果有上传地址，走该配置
                if (credentials != null) {
                    ApplicationHostEntity entity = ApplicationHostEntity.ApplicationHostBuilder.create()
                            .setApplicationUploadHost(credentials.getUploadHost())
                            .setApplicationSignatureHost(credentials.getSignatureHost())
                            .build();
                    Logger2.info(TAG, "get applicationHostEntity:%s", entity.toString());
                    req.setHostEntity(entity);
                    if (GalerieService.getInstance().getGalerieInnerImpl().isParallel()) {
                        Logger2.info(TAG, "forceIvp6Domain");
                        req.setParallel(true);
                    }
                    // The credential logic is repeated inline rather than calling uploadFileSync,
                    // so the request goes to VideoUploadTask. The end log is written only on this
                    // branch.
                    VideoUploadTask.getInstance().syncVideoUpload(req);
                    Logger2.info(TAG, "video thread:%s end", Thread.currentThread().getName());
                } else {
                    // 如果没有上传地址, 直接走回调
                    UploadErrorEntity error = UploadErrorEntity.UploadErrorEntityBuilder.create()
                            .setErrorCode(29)
                            .setErrorMsg("Host Strategy Empty")
                            .build();
                    AbnormalUploadReporter.reportMarmotError(req, error);
                    VideoUploadTask.getInstance().finishTask(error, req, null);
                }
            }
        };

        GalerieThreadManager.getInstance().executeUploadTask("UploadFileServiceImpl#asyncVideoUpload",
                req.callback);
    }

    /**
     * 异步视频流水线上传
     *
     * @param req video upload request
     */
    public void asyncVideoFlowUpload(final FileUploadRequest req) {
        // Unlike asyncVideoUpload, this callback does not call setVideoUpload before handing the
        // request to VideoPipelineUploadTask.
        req.callback = new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG, "flow thread:%s start", Thread.currentThread().getName());
                if (req.getCancelRequested()) {
                    Logger2.info(TAG, "already canceled, req:%s", req.toString());
                    return;
                }
                UploadCredentials credentials = GalerieService.getInstance().getGalerieInnerImpl().getCredentials();
                // 如果有上传地址，走该配置
                if (credentials != null) {
                    ApplicationHostEntity entity = ApplicationHostEntity.ApplicationHostBuilder.create()
                            .setApplicationUploadHost(credentials.getUploadHost())
                            .setApplicationSignatureHost(credentials.getSignatureHost())
                            .build();
                    Logger2.info(TAG, "get applicationHostEntity:%s", entity.toString());
                    req.setHostEntity(entity);
                    if (GalerieService.getInstance().getGalerieInnerImpl().isParallel()) {
                        Logger2.info(TAG, "forceIvp6Domain");
                        req.setParallel(true);
                    }
                    VideoPipelineUploadTask.getInstance().syncPipelineUpload(req);
                    Logger2.info(TAG, "flow thread:%s end", Thread.currentThread().getName());
                } else {
                    // 如果没有上传地址, 直接走回调
                    UploadErrorEntity error = UploadErrorEntity.UploadErrorEntityBuilder.create()
                            .setErrorCode(29)
                            .setErrorMsg("Host Strategy Empty")
                            .build();
                    AbnormalUploadReporter.reportMarmotError(req, error);
                    // Error 29 is finished through VideoPipelineUploadTask, the same task that
                    // would have run the upload.
                    VideoPipelineUploadTask.getInstance().finishTask(error, req, null);
                }
            }
        };
        GalerieThreadManager.getInstance().executeUploadTask("UploadFileServiceImpl#asyncVideoFlowUpload",
                req.callback);
    }

    /**
     * Created lazily on the first getInstance call, through class initialization of this holder.
     */
    private static class UploadFileServiceHolder {
        private final static UploadFileService INSTANCE = new UploadFileService();
    }
}
