/*
 * Downloads and loads the native libraries and the model component that AI sessions need,
 * reporting results as integer codes through AiCallback, where 0 means success. downloadModel
 * resolves a component name, downloads it through the host's AlmightyFileSystem, and records
 * version change, cost time and error code in an optional DownloadReport. ensureSos finds the
 * libraries that are not installed or fail to load, hands them to downloadSos, and after a
 * successful download checks the full list again. Both download paths call callback.onComplete()
 * just before the download starts and callback.callback(code) with the result.
 */
package com.valdanor.almighty.ai.context;

import android.content.Context;
import android.os.SystemClock;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.ai.report.AlmightyAiReporter.DownloadReport;
import com.valdanor.almighty.loader.SoLoader;
import com.valdanor.almighty.bean.AiCallback;
import com.valdanor.almighty.bean.Priority;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.service.ai.request.SessionInitParam;
import com.valdanor.almighty.util.FileCheckUtils;
import com.valdanor.logger.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AiResourceHelper {

    private static final String TAG = "Almighty.AlmightyAiResourceHelper";

    private static void onSoLoaded(String name) {
    }

    /**
     * A null priority counts as high, so callers that leave priority unset get the high-priority
     * download path.
     */
    public static boolean isHighPriority(Priority priority) {
        return priority == null || priority == Priority.HIGH;
    }

    /**
     * 下载模型component
     */
    public static void downloadModel(SessionInitParam initParam, DownloadReport report,
            final AiCallback<Integer> callback) {
        // A non-empty modelId wins: its component name is looked up through
        // AlmightyAIModelManager, and only when modelId is empty does the name given in initParam
        // count.
        final String componentName = FileCheckUtils.isEmpty(initParam.getModelId()) ? initParam.getComponentName() :
                AlmightyAIModelManager.getComponentNameByModelId(initParam.getModelId());
        if (FileCheckUtils.isEmpty(componentName)) {
            Logger2.info(TAG, "downloadModel: componentName is null");
            callback.callback(106);
            return;
        }
        final AlmightyHost host = Almighty.getAlmighty();
        if (host == null) {
            Logger2.warn(TAG, "downloadModel: almighty client is null");
            callback.callback(StatusCode.PLUGIN_AI_NOT_START.getValue());
            return;
        }
        final boolean priority = isHighPriority(initParam.getPriority());

        Logger2.info(TAG, "downloadModel, start download model %s, component:%s", initParam.getModelId(), componentName);
        host.getReporter();
        // Signals that a download is about to begin; the early-exit paths above reply through
        // callback() without calling onComplete.
        callback.onComplete();
        final AlmightyFileSystem fileSystem = host.getFileSystem();
        if (report != null) { report.componentName = componentName; }
        final long startTime = SystemClock.elapsedRealtime();
        // The version is read before downloading so that success can tell a real update from an
        // already current component: downloadComponent becomes 0 for the same version, 1 for a
        // changed one, and 2 on failure.
        final String oldVersion = fileSystem.getVersion(componentName);
        fileSystem.download(Collections.singletonList(componentName), new AlmightyFileDownloadListener() {
            @Override
            public void onSuccess(String name) {
                final int elapse = (int) (SystemClock.elapsedRealtime() - startTime);
                if (report != null) {
                    String newVersion = fileSystem.getVersion(componentName);
                    if (FileCheckUtils.isSameVersion(oldVersion, newVersion)) {
                        report.downloadComponent = 0;
                    } else {
                        report.downloadComponent = 1;
                    }
                    report.componentCostTime = elapse;
                }
                // A reported success still counts as a failure when the file system has no version
                // for the downloaded name afterwards.
                if (FileCheckUtils.isEmpty(fileSystem.getVersion(name))) {
                    Logger2.info(TAG, "downloadModel %s, success: %s, but path not exist", initParam.getModelId(), name);

                    if (report != null) { report.errorCode = StatusCode.DOWNLOAD_MODEL_SUCCESS_PATH_NOT_EXIST.getValue();}
                    callback.callback(StatusCode.DOWNLOAD_MODEL_SUCCESS_PATH_NOT_EXIST.getValue());
                    return;
                }

                Logger2.info(TAG, "downloadModel %s, success: %s", initParam.getModelId(), name);
                callback.callback(0);
            }

            @Override
            public void onFailed(String name) {
                final int elapse = (int) (SystemClock.elapsedRealtime() - startTime);
                Logger2.info(TAG, "downloadModel %s, onFailed: %s", initParam.getModelId(), name);
                if (report != null) {
                    report.errorCode = StatusCode.DOWNLOAD_MODEL_FAILED.getValue();
                    report.componentCostTime = elapse;
                    report.downloadComponent = 2;
                }
                callback.callback(StatusCode.DOWNLOAD_MODEL_FAILED.getValue());
            }
        }, priority, initParam.getBizType());
    }

    /**
     * First collects every library that is not installed; only when all are installed does it try
     * to load each one and add those whose load fails. For [a, b] with b not installed the result
     * is {b} and nothing is loaded; with both installed and b failing to load, the result is also
     * {b}. An empty list gives an empty set, and a null list throws on size().
     */
    public static Set<String> findMissingSos(Context context, List<String> libraries) {
        SoLoader soLoader = SoLoader.getInstance();
        Set<String> missingSos = new HashSet<>(libraries.size());
        for (String lib : libraries) {
            if (!soLoader.isInstalled(context, lib)) {
                missingSos.add(lib);
            }
        }

        if (missingSos.isEmpty()) {
            for (String so : libraries) {
                if (!soLoader.load(so)) {
                    missingSos.add(so);
                }
            }
        }

        return missingSos;
    }

    /**
     * Returns, in input order, the libraries that SoLoader reports as not installed; libraries
     * that are installed but not yet loaded are not included.
     */
    public static List<String> filterUnloaded(Context context, List<String> libraries) {
        List<String> sos = new ArrayList<>();
        SoLoader soLoader = SoLoader.getInstance();
        for (String lib : libraries) {
            if (!soLoader.isInstalled(context, lib)) {
                sos.add(lib);
            }
        }
        return sos;
    }

    /**
     * 下载so文件
     *
     * @param modelId     modelId
     * @param libraries   so names
     * @param bizType     bizType
     */
    public static void downloadSos(final Context context, final String modelId, final Set<String> libraries,
            final String bizType, Priority priority, final DownloadReport report, final AiCallback<Integer> callback) {
        final AlmightyHost host = Almighty.getAlmighty();
        if (host == null) {
            Logger2.warn(TAG, "downloadSo: almighty client is null, %s", modelId);
            callback.callback(StatusCode.PLUGIN_AI_NOT_START.getValue());
            return;
        }
        // Copied into a list so the same names can be passed to the download and later checked for
        // missing files in onSuccess.
        final List<String> soList = new ArrayList<>(libraries);
        final boolean isHighPriority = isHighPriority(priority);

        Logger2.info(TAG, "downloadSo, start download so %s, model id %s", soList.toString(), modelId);
        callback.onComplete();
        final long startTime = SystemClock.elapsedRealtime();
        host.getFileSystem().download(soList, new AlmightyFileDownloadListener() {
            @Override
            public void onSuccess(String name) {
                // onSuccess runs per downloaded file; the name "pnn" goes into the pnn fields of
                // the report and any other name into the so fields, so with several files the so
                // fields hold the last one to finish.
                final int elapse = (int) (SystemClock.elapsedRealtime() - startTime);
                if (report != null) {
                    if ("pnn".equals(name)) {
                        report.downloadPnn = 1;
                        report.pnnCostTime = elapse;
                    } else {
                        report.downloadSo = 1;
                        report.soName = name;
                        report.soCostTime = elapse;
                    }
                }
                // Each file is loaded as soon as it arrives; a load failure reports
                // DOWNLOAD_SO_SUCCESS_LOAD_FAILED at once without waiting for the other files.
                boolean loaded = host.getSoLoader().load(name);
                if (!loaded) {
                    if (report != null) { report.errorCode = StatusCode.DOWNLOAD_SO_SUCCESS_LOAD_FAILED.getValue();}
                    Logger2.info(TAG, "downloadSo, download so success: %s, %s, but load failed!", name, modelId);
                    callback.callback(StatusCode.DOWNLOAD_SO_SUCCESS_LOAD_FAILED.getValue());
                    return;
                }

                onSoLoaded(name);
                // Success is reported only once no file in the list is missing: for [a, b], a
                // arriving first only logs because b is not installed yet, and b's arrival then
                // calls callback(0).
                List<String> soToLoad = filterUnloaded(context, soList);
                if (!soToLoad.isEmpty()) {
                    Logger2.info(TAG, "downloadSo: onSuccess, but has so not exist, %s, %s", modelId, soToLoad.toString());
                } else {
                    Logger2.info(TAG, "downloadSo, onSuccess: %s", modelId);

                    callback.callback(0);
                }
            }

            @Override
            public void onFailed(String name) {
                final int elapse = (int) (SystemClock.elapsedRealtime() - startTime);
                Logger2.info(TAG, "downloadSo: onFailed: download so failed: %s, %s", name, modelId);
                if (report != null) {
                    report.errorCode = StatusCode.DOWNLOAD_SO_FAILED.getValue();
                    if ("pnn".equals(name)) {
                        report.downloadPnn = 2;
                        report.pnnCostTime = elapse;
                    } else {
                        report.downloadSo = 2;
                        report.soCostTime = elapse;
                        report.soName = name;
                    }
                }
                // Sends DOWNLOAD_SO_FAILED for each file that fails, with the failing name
                // recorded in the pnn or so fields of the report.
                callback.callback(StatusCode.DOWNLOAD_SO_FAILED.getValue());
            }
        }, isHighPriority, bizType);
    }

    /**
     * 下载并加载so文件
     *
     * @param context     上下文
     * @param modelId     modelId
     * @param libraries   lib names
     * @param bizType     bizType
     */
    public static void ensureSos(final Context context, final String modelId, final List<String> libraries,
            final String bizType, Priority priority, DownloadReport report, final AiCallback<Integer> callback) {
        Set<String> libs = findMissingSos(context, libraries);
        // When nothing is missing, the callback gets 0 at once and onComplete is never called.
        if (libs.isEmpty()) {
            callback.callback(0);
            return;
        }
        downloadSos(context, modelId, libs, bizType, priority, report, new AiCallback<Integer>() {
            @Override
            public void callback(Integer code) {
                onResult(code);
            }

            @Override
            public void onComplete() {
                callback.onComplete();
            }

            public void onResult(Integer code) {
                if (code == 0) {
                    // A 0 from downloadSos is checked again against the full original list, which
                    // also loads every library; if anything is still missing or fails to load, the
                    // code becomes DOWNLOAD_SO_SUCCESS_LOAD_FAILED.
                    code = findMissingSos(context, libraries).isEmpty() ? code : StatusCode.DOWNLOAD_SO_SUCCESS_LOAD_FAILED.getValue();
                }
                callback.callback(code);
            }
        });
    }
}
