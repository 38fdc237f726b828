/*
 * Holds the upload module's static configuration and its entry points. createUploadBuilder stores
 * the context, policy and host provider, and registers a network listener that retries failed
 * requests on a network thread. The builder's setters then fill in the helper, file directory and
 * version, and start registers the "pull_app_log" command listener and turns uploads on.
 * newRequestBuilder begins a single upload request. Until a builder is created, the defaults below
 * apply.
 */
package com.valdanor.pinduoduo.xlog;

import android.content.Context;

import com.melvetor.android.common.netinfo.NetworkUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.command_center.CommandCenter;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.lang.ref.WeakReference;

public class XlogUploader {
    @SuppressWarnings("FieldCanBeLocal")
    public static final class XlogUploadBuilder {
        /**
         * Each builder creation overwrites these statics and registers one more network listener.
         */
        XlogUploadBuilder(Context context, int uploadPolicy, LogUploadTarget hostProvider) {
            XlogUploader.contextRef = new WeakReference<>(context);
            XlogUploader.uploadPolicy = uploadPolicy;
            XlogUploader.hostProvider = hostProvider;
            NetworkUtils.registerListener(this::retryUpload);
        }

        /**
         * Runs the retry on a network thread-pool task rather than on the thread that delivers the
         * network callback.
         */
        private void retryUpload() {
            Logger2.info("XlogUpload", "network state change");
            ThreadPoolManager.getInstance().getGroupHandler(ThreadBiz.Network).postTask("XlogUpload#retry", new Runnable() {
                @Override
                public void run() {
                    XlogUploadRecorder.getInstance().retryFailedRequests();
                }
            });
        }

        /**
         * A null helper is logged and ignored, so the previous helper stays in place.
         */
        public XlogUploadBuilder setHelper(UploadContext helper){
            if(helper!=null){
                uploadHelper = helper;
            } else {
                PLog.i("XlogUpload", "set upload Helper is null.");
            }
            return this;
        }

        @SuppressWarnings("unused")
        public XlogUploadBuilder setFileDir(String dir){
            fileDir = dir;
            Logger2.info("XlogUpload", "init fileDir：" + dir);
            return this;
        }

        public XlogUploadBuilder setAppVersion(String appVersion){
            XlogUploader.appVersion = appVersion;
            Logger2.info("XlogUpload", "init app_version：" + appVersion);
            return this;
        }

        /**
         * uploadEnabled is set only after the command listener is registered.
         */
        public void start(){
            CommandCenter.getInstance().addCommandListener("pull_app_log", new XlogUploadCommandListener());
            uploadEnabled = true;
        }
    }

    @SuppressWarnings("unused")
    public enum UploadScene {
        COMMON(0), FEEDBACK(1), CUSTOMER_SERVICE(2), ACTIVE_PULL(3),
        NETWORK_DIAGNOSIS(4), HTQ_UPLOAD(5), AFTER_CRASH(6);
        public final int code;

        UploadScene(int code) {
            this.code = code;
        }
    }

    /**
     * Starts as EMPTY, and since setHelper rejects null it only ever holds EMPTY or a helper that
     * was set.
     */
    private static UploadContext uploadHelper = UploadContext.EMPTY;
    /**
     * A weak reference, so this static does not keep the Context alive.
     */
    static WeakReference<Context> contextRef;
    /**
     * Receives every request's completion through the progress wrapper's onComplete.
     */
    static UploadListener uploadListener = UploadListener.EMPTY;
    /**
     * Fallback hosts used until createUploadBuilder supplies a provider.
     */
    static LogUploadTarget hostProvider = new LogUploadTarget() {
        @Override
        public String getReportHost() {
            return "apm.example";
        }

        @Override
        public String getUploadHost() {
            return "log.example";
        }
    };
    static boolean uploadEnabled = false;
    static int uploadMode = 1;
    static int uploadPolicy = 3;
    static String appVersion = "unknown";
    static int retryLimit = 5;
    static String beginUploadTag = "default-beginUploadStr";
    @SuppressWarnings("unused")
    static String fileDir = "";
    // No path of its own: the upload service's default upload path.
    static String uploadUrl;
    static String uploadSuccessMessage = "xlog upload success";
    /**
     * Public and not final, so other code can change the prefix at runtime.
     */
    public static String logNamePrefix = "pmm-log";

    /**
     * Creating the builder applies its settings right away, even if start is never called.
     */
    public static XlogUploadBuilder createUploadBuilder(Context context, int uploadPolicy, LogUploadTarget hostProvider){
        return new XlogUploadBuilder(context, uploadPolicy, hostProvider);
    }

    @SuppressWarnings("unused")
    public static XlogUploadRequest.RequestBuilder newRequestBuilder(String name) {
        return new XlogUploadRequest.RequestBuilder(name);
    }

    public static UploadContext getHelper() {
        return uploadHelper;
    }
}
