/*
 * Single entry point for uploads. On first use it chooses the UploadTaskInfo implementation, using
 * realCallBackClass if one is set and the built-in fallback otherwise, and then initializes
 * GalerieThreadManager. Every upload call stamps the request with the implementation's app id,
 * network environment and debug flag before forwarding it to UploadFileService; the cancel calls
 * forward without stamping. setGalerieInnerImpl can swap the implementation at any time, and
 * because each call reads it afresh, a swap affects later requests only.
 */
package com.valdanor.pinduoduo.common.upload.task;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.entity.UploadReq;
import com.valdanor.pinduoduo.common.upload.config.GalerieThreadManager;
import com.valdanor.pinduoduo.common.upload.task2.UploadCredentials;
import com.valdanor.pinduoduo.common.upload.task2.UploadStatsListener;
import com.valdanor.pinduoduo.common.upload.task2.UploadTaskInfo;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes;

import okhttp3.Dns;

public class GalerieService {

    public static final String APPID_B = "4";
    public static final String APPID_C = "3";
    public static final String APPID_OTHERS = "10";
    /**
     * The value 0 of PUBLIC_NETWORK is what the default implementation reports as its network
     * environment.
     */
    public static final int PUBLIC_NETWORK = 0;
    public static final int OFFICE_NETWORK = 1;

    private static final String TAG = "Galerie.Upload.GalerieService";

    private String appId = APPID_C;
    private boolean isDebug = false;
    private int networkEnvironment = PUBLIC_NETWORK;
    /**
     * Supplies the app id, network environment, debug flag, DNS and credentials to every request.
     * It is non-null once the constructor finishes, because initCallbackInstance falls back to the
     * default and setGalerieInnerImpl ignores null.
     */
    private UploadTaskInfo innerImpl;
    private Dns dns;

    public static GalerieService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Chooses the implementation before starting the thread manager. This runs once, on the first
     * getInstance call.
     */
    private GalerieService() {
        initCallbackInstance();
        GalerieThreadManager.getInstance().init();
    }


    /**
     * When realCallBackClass is set, it is instantiated through its no-argument constructor. When
     * it is null or instantiation throws, the exception is only logged and the finally block
     * installs DefaultGalerieInnerImpl, so innerImpl never stays null.
     */
    private void initCallbackInstance() {
        if (innerImpl == null) {
            try {
                Class<? extends UploadTaskInfo> clazz = realCallBackClass;
                if (clazz != null) {
                    this.innerImpl = clazz.newInstance();
                    if (innerImpl != null) {
                        Logger2.info(TAG, "C impl success, appId:%s, networkEnvironment:%d, isDebug:%b", innerImpl.getAppId(),
                                innerImpl.getNetworkEnvironment(), innerImpl.isDebug());
                        if (innerImpl.getDns() != null) {
                            Logger2.info(TAG, "C dns success");
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.info(TAG, e.toString());
            } finally {
                if (innerImpl == null) {
                    innerImpl = new DefaultGalerieInnerImpl();
                    Logger2.info(TAG, "use default impl");
                }
            }
        }
    }

    /**
     * 给GalerieService的实现注册实体类
     */
    public void setGalerieInnerImpl(UploadTaskInfo innerImpl) {
        // A null argument is ignored, so the current implementation stays in place.
        if (innerImpl != null) {
            this.innerImpl = innerImpl;
            Logger2.info(TAG, "set impl not null, appId : %s, networkEnvironment : %d, isDebug : %b", innerImpl.getAppId(),
                    innerImpl.getNetworkEnvironment(), innerImpl.isDebug());
        }
    }

    public UploadTaskInfo getGalerieInnerImpl() {
        return innerImpl;
    }

    public Dns getDns() {
        // Falls back to OkHttp's Dns.SYSTEM resolver when the implementation has no DNS of its
        // own.
        return getGalerieInnerImpl().getDns() == null ? Dns.SYSTEM : getGalerieInnerImpl().getDns();
    }

    // 上传文件, 同步
    public String syncUpload(FileUploadRequest request) {
        return UploadFileService.getInstance().uploadFileSync(wrapFileRequest(request));
    }

    // 上传图片, 同步
    public ImageUploadResponse syncUpload(ImageUploadRequest request) {
        return UploadFileService.getInstance().uploadImageSync(wrapImageRequest(request));
    }

    // 上传文件, 异步
    public void asyncUpload(FileUploadRequest request) {
        UploadFileService.getInstance().asyncUpload(wrapFileRequest(request));
    }

    // 上传视频, 异步
    public void asyncVideoUpload(FileUploadRequest request) {
        UploadFileService.getInstance().asyncVideoUpload(wrapFileRequest(request));
    }

    public void asyncVideoFlowUpload(FileUploadRequest request) {
        UploadFileService.getInstance().asyncVideoFlowUpload(wrapFileRequest(request));
    }

    // 上传图片，异步
    public void asyncUpload(ImageUploadRequest request) {
        UploadFileService.getInstance().asyncImageUpload(wrapImageRequest(request));
    }

    public boolean cancelAsyncUpload(UploadReq request) {
        return UploadFileService.getInstance().cancelAsyncUpload(request);
    }

    public boolean cancelSyncUpload(UploadReq request) {
        return UploadFileService.getInstance().cancelSyncUpload(request);
    }


    /**
     * 在请求中包装业务参数
     */
    private FileUploadRequest wrapFileRequest(FileUploadRequest fileUploadRequest) {
        // Reads the app id, network environment and debug flag from the current implementation at
        // call time. The cast assumes configure returns a FileUploadRequest; any other type would
        // throw ClassCastException here.
        return (FileUploadRequest) fileUploadRequest.configure(getGalerieInnerImpl().getAppId(), getGalerieInnerImpl().getNetworkEnvironment(), getGalerieInnerImpl().isDebug());
    }

    private ImageUploadRequest wrapImageRequest(ImageUploadRequest imageUploadRequest) {
        return (ImageUploadRequest) imageUploadRequest.configure(getGalerieInnerImpl().getAppId(), getGalerieInnerImpl().getNetworkEnvironment(), getGalerieInnerImpl().isDebug());
    }


    /**
     * Fallback impl: system DNS, fixed non-null credentials, APPID_C as app id, debug off, network
     * environment 0, not parallel, no stats listener. Because its credentials are non-null, upload entry
     * points take the host branch rather than the "Host Strategy Empty" path.
     */
    private static class DefaultGalerieInnerImpl implements UploadTaskInfo {

        @Override
        public Dns getDns() {
            return Dns.SYSTEM;
        }

        @Override
        public UploadCredentials getCredentials() {
            // A new anonymous credentials object is built on each call, always with the same fixed
            // host values.
            return new UploadCredentials() {
                @Override
                public String getSignatureHost() {
                    return "api.shop.example";
                }

                @Override
                public String getSecretKey() {
                    return "api.shop.example";
                }

                @Override
                public String getUploadHost() {
                    return "file.shop.example";
                }
            };
        }

        @Override
        public UploadTypes.UploadEnvironment getTokenInfo() {
            return UploadTypes.UploadEnvironment.DEFAULT_ENVIRONMENT;
        }

        @Override
        public String getAppId() {
            return APPID_C;
        }

        @Override
        public boolean isDebug() {
            return false;
        }

        @Override
        public int getNetworkEnvironment() {
            return 0;
        }

        /**
         * Version, anti token, user agent and access token are all empty strings in this fallback.
         */
        @Override
        public String getAppVersion() {
            return "";
        }

        @Override
        public String getAntiToken() {
            return "";
        }

        @Override
        public String getUserAgent() {
            return "";
        }

        @Override
        public String getAccessToken() {
            return "";
        }

        @Override
        public UploadStatsListener getStatsListener() {
            return null;
        }

        @Override
        public boolean isParallel() {
            return false;
        }
    }


    /**
     * Initialized to null and not reassigned within this class; while it is null,
     * initCallbackInstance installs DefaultGalerieInnerImpl.
     */
    private static Class<? extends UploadTaskInfo> realCallBackClass = null;


    /**
     * Holder idiom: the JVM creates INSTANCE when this nested class is first loaded by
     * getInstance, and class initialization runs that creation exactly once even with concurrent
     * callers.
     */
    private static class InstanceHolder {
        private static final GalerieService INSTANCE = new GalerieService();
    }

}
