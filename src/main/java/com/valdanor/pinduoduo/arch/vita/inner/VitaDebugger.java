/*
 * Keeps a debug set of components loaded from scanned codes. While the switch is on, a JSON scan
 * result is parsed and its zip is downloaded and unpacked into a per-component folder under the
 * app's files directory. The entry is then kept in memory and saved to a key-value store. Lookups
 * such as intercept and getComponentDir return paths inside that folder while the switch stays on.
 * Clearing drops entries from the list and the store and deletes files on a worker thread. Scan
 * and clear listeners are called through the main thread handler, and change listeners are told
 * after list updates.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.text.TextUtils;
import android.widget.Toast;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.vita.IVitaDebugger;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.manifest.ManifestReader;
import com.valdanor.pinduoduo.arch.vita.model.ScanCompInfo;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.GsonUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import okhttp3.aj;

import xmg.mobilebase.privacy.SensitiveApiGuard;
import xmg.mobilebase.zip.ZipUtils;

/**
 * 用于加载本地扫码组件包。
 */
public class VitaDebugger implements IVitaDebugger {
    private static final String TAG = "Vita.VitaDebugger";

    /**
     * Subfolder of the app's files directory; each component unpacks into its own child folder
     * named by its dirName.
     */
    private static final String INTERCEPT_FOLDER = "vita_debugger_folder";
    /**
     * Store key holding the JSON array of every recorded ScanCompInfo; the whole array is
     * rewritten after each add or removal.
     */
    private static final String KEY_INTERCEPT_COMPONENTS = "KEY_INTERCEPT_COMPONENTS";
    private static final String MANIFEST_FILE_SUFFIX = ".manifest";

    /**
     * Volatile, so a switch made on one thread is seen by worker and network callback threads that
     * read it.
     */
    private volatile boolean enable;
    private final File interceptFolder
            = new File(PddActivityThread.currentApplication().getApplicationContext().getFilesDir(), INTERCEPT_FOLDER);
    /**
     * Copy-on-write, so the loops in getIntercept and clearAllComp walk a snapshot while other
     * threads add or remove, and never throw ConcurrentModificationException.
     */
    private final List<ScanCompInfo> intercepted = new CopyOnWriteArrayList<>();
    private final List<InterceptCompChangedListener> listeners = new CopyOnWriteArrayList<>();

    private IVitaMMKV kv;

    /**
     * Created on first use rather than at construction; later calls return the same store.
     */
    private IVitaMMKV getKv() {
        if (kv == null) {
            kv = VitaContext.getVitaProvider().provideMmkv("vita-debugger", true, null);
        }
        return kv;
    }

    @Override
    public void enable(boolean enable) {
        this.enable = enable;
        if (this.enable) {
            updateIntercepted();
        } else {
            intercepted.clear();
        }
        notifyInterceptChanged();
    }

    @Override
    public boolean isEnable() {
        return this.enable;
    }

    @Override
    public void setScanResult(String scanResult, final IScanListener listener, IDownloadingListener downloadingListener) {
        if (!enable) {
            toast("请打开Vita调试开关");
            return;
        }
        if (!isMainProcess()) {
            return;
        }

        final ScanCompInfo comp = GsonUtils.fromJson(scanResult, ScanCompInfo.class);
        if (comp == null || !comp.isValid()) {
            Logger2.error(TAG, "scan result is invalid. %s", scanResult);
            return;
        }
        // The canonical check rejects a dirName such as "../x" that would unpack outside the debug
        // folder.
        if (!isInsideFolder(interceptFolder, getInterceptFolder(comp))) {
            Logger2.error(TAG, "scan result dirName is invalid. %s", scanResult);
            return;
        }

        comp.setCompInstallTime(System.currentTimeMillis());

        // No entry for this id means a plain download. An equal entry means no download. A
        // different entry is replaced.
        final ScanCompInfo localSr = getIntercept(comp);
        if (localSr == null) {
            fetchConfigData(comp, listener, downloadingListener);
        } else if (localSr.equals(comp)) {
            Logger2.info(TAG, "already downloaded before, no need to download again");
            if (listener != null) {
                invokeOnPrepared(listener);
            }
        } else {
            Logger2.info(TAG, "delete local out-of-date component. %s", localSr);
            // Old files are deleted first on a worker thread. Only on success is the old entry
            // dropped and the new download started, so a failed cleanup keeps the old entry.
            clearCompFiles(localSr, new IClearListener() {
                @Override
                public void onCleared(boolean success) {
                    if (success) {
                        intercepted.remove(localSr);
                        fetchConfigData(comp, listener, downloadingListener);
                        notifyInterceptChanged();
                    } else {
                        toast("清理旧组件包失败");
                    }
                }
            });
        }
    }

    /**
     * Announces the download, tells VitaManagerImpl the component is starting an update, then
     * queues a request to fullUrl. The reply is handled in QuickCall's callback.
     */
    private void fetchConfigData(final ScanCompInfo comp, final IScanListener listener, IDownloadingListener downloadingListener) {
        toast("开始下载扫码组件包. " + comp.componentId);
        invokeOnDownloading(downloadingListener);

        Set<String> compList = new HashSet<>();
        compList.add(comp.componentId);
        ((VitaManagerImpl) VitaContext.getVitaManager()).invokeCompStartUpdate(compList);


        // With a null url nothing is requested, so the scan listener never gets onPrepared.
        if (comp.fullUrl == null) {
            Logger2.warn(TAG, "fullUrl is null!");
            return;
        }

        QuickCall.builderForUrl(comp.fullUrl).build().enqueue(new QuickCall.QuickCallback<aj>() {

            @Override
            public void onResponse(final HttpQuickResponse<aj> response) {
                // A failed status is only toasted; nothing is unpacked or recorded.
                if (!response.isSuccessful()) {
                    toast("Network Error: " + response.getMessage());
                    return;
                }

                final aj responseBody = response.getRawResponse();

                saveComponent(responseBody, comp, listener);
            }

            @Override
            public void onFailure(IOException e) {
                toast("Network Error: " + e.getMessage());
            }
        });
    }

    /**
     * Reads the whole body into a byte array and unzips it into the component's folder. Only then
     * is the entry recorded and onPrepared and invokeCompUpdated called. Any exception along the
     * way is only toasted.
     */
    private void saveComponent(aj responseBody, ScanCompInfo info, IScanListener listener) {
        ZipInputStream inputStream = null;
        try {
            inputStream = new ZipInputStream(new ByteArrayInputStream(responseBody.g().e()));
            ZipUtils.unzip(inputStream, getInterceptFolder(info).getAbsolutePath());

            updateInfo(info);
            if (listener != null) {
                invokeOnPrepared(listener);
            }
            ((VitaManagerImpl) VitaContext.getVitaManager()).invokeCompUpdated(info.componentId);
            Logger2.info(TAG, "scan component success. %s", info);
            toast("组件包扫码成功. " + info.componentId);
        } catch (Exception ex) {
            toast("组件包扫码失败." + ex.getMessage());
        } finally {
            // Runs whether or not unzip threw. The stream is still null if building it failed.
            VitaUtils.closeQuietly(inputStream);
        }
    }

    private void invokeOnDownloading(final IDownloadingListener listener) {
        // Posted to a BS group thread, unlike onPrepared and onCleared, which go to the main
        // thread.
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "VitaDebugger#invokeOnDownloading"
                , () -> listener.onDownloading());
    }

    private void invokeOnPrepared(final IScanListener listener) {
        ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.BS, "VitaDebugger#invokeOnPrepared"
                , () -> listener.onPrepared());
    }

    private void invokeOnCleared(final boolean success, final IClearListener listener) {
        if (listener == null) {
            return;
        }
        ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.BS, "VitaDebugger#invokeOnCleared"
                , () -> listener.onCleared(success));
    }

    /**
     * Replaces any entry with the same componentId, so this path keeps one entry per id. It then
     * commits the whole list as JSON and notifies listeners.
     */
    private void updateInfo(ScanCompInfo info) {
        ScanCompInfo old = getIntercept(info);
        if (old != null) {
            intercepted.remove(old);
        }
        intercepted.add(info);

        String json = GsonUtils.toJson(intercepted);
        getKv().putString(KEY_INTERCEPT_COMPONENTS, json).commit();
        notifyInterceptChanged();
    }

    private void updateIntercepted() {
        // A missing or empty value leaves the current list as it is.
        String json = getKv().getString(KEY_INTERCEPT_COMPONENTS, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                // The list is cleared before parsing, so a parse failure leaves it empty.
                intercepted.clear();
                intercepted.addAll(JsonFormatUtils.fromJsonList(json, ScanCompInfo.class));
            } catch (Exception ex) {
                Logger2.error(TAG, "updateIntercepted json parse fail. %s", ex.getMessage());
            }
        }

    }

    private void toast(String msg) {
        // Posted to the main handler, so toast can be called from any thread; the message is also
        // logged at error level.
        ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.BS, "VitaDebugger#toast",
                () -> Toast.makeText(PddActivityThread.currentApplication().getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
        Logger2.error(TAG, msg);
    }

    private ScanCompInfo getIntercept(ScanCompInfo info) {
        return getIntercept(info.componentId);
    }

    /**
     * Linear scan that returns the first entry whose componentId equals compId; a null compId
     * never matches.
     */
    private ScanCompInfo getIntercept(String compId) {
        for (final ScanCompInfo comp : intercepted) {
            if (comp != null && comp.componentId != null && comp.componentId.equals(compId)) {
                return comp;
            }
        }
        return null;
    }

    @Override
    public void clear(String componentId, final IClearListener listener) {
        if (!enable) {
            return;
        }
        if (componentId == null) {
            toast("开始清理所有扫码组件包");
            getKv().remove(KEY_INTERCEPT_COMPONENTS).commit();
            clearAllComp(listener);
            return;
        }

        toast("开始清理组件包." + componentId);

        final ScanCompInfo comp = getIntercept(componentId);
        if (comp == null) {
            toast("清理成功." + componentId);
            invokeOnCleared(true, listener);
            return;
        }

        intercepted.remove(comp);
        getKv().putString(KEY_INTERCEPT_COMPONENTS, GsonUtils.toJson(intercepted)).commit();
        clearCompFiles(comp, listener);

        notifyInterceptChanged();
    }

    private void clearAllComp(final IClearListener listener) {
        // With an empty list success is reported at once, but the toast shows only when a listener
        // is given.
        if (intercepted == null || intercepted.size() <= 0) {
            if (listener != null) {
                invokeOnCleared(true, listener);
                toast("清理成功");
            }
            return;
        }

        // Deletes each recorded folder on a worker thread, then empties the list. Change listeners
        // are called on that worker thread.
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "VitaDebugger#clearAllComp", new Runnable() {
            @Override
            public void run() {
                for (final ScanCompInfo comp : intercepted) {
                    if (comp == null) {
                        continue;
                    }

                    VitaUtils.clearFolder(getInterceptFolder(comp));
                }

                intercepted.clear();
                if (listener != null) {
                    invokeOnCleared(true, listener);
                    toast("清理成功");
                }

                notifyInterceptChanged();
            }
        });

    }

    /**
     * Deletes the files named by the component's manifest, not the whole folder. The manifest goes
     * first, then each listed file that resolves inside the folder. A name that resolves outside
     * is skipped and makes the result false, but the remaining files are still handled. An
     * exception leaves ret false.
     */
    private void clearCompFiles(final ScanCompInfo comp, final IClearListener listener) {
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "VitaDebugger#clearCompFiles", new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                Logger2.info(TAG, "start to clear comp: %s", comp.componentId);
                File manifestFile = new File(getInterceptFolder(comp), comp.componentId + MANIFEST_FILE_SUFFIX);
                try {
                    Set<String> files = ManifestReader.readKeepFiles(manifestFile, comp.componentId, String.valueOf(Integer.MAX_VALUE));
                    // A manifest listing no files counts as success, with nothing deleted.
                    if (files != null && files.size() > 0) {
                        SensitiveApiGuard.deleteFile(manifestFile);

                        boolean deleteSucc = true;
                        // Starts at 1 to count the manifest deleted just above.
                        int deleteFileCount = 1;
                        File installFolder = getInterceptFolder(comp);
                        for (String fileName : files) {
                            File targetFile = new File(installFolder, fileName);
                            if (!isInsideFolder(installFolder, targetFile)) {
                                Logger2.error(TAG, "skip file outside comp folder. %s", fileName);
                                deleteSucc = false;
                                continue;
                            }
                            if (targetFile.isFile() && targetFile.exists() && !SensitiveApiGuard.deleteFile(targetFile)) {
                                Logger2.error(TAG, "delete file fail. %s", targetFile.getAbsolutePath());
                                deleteSucc = false;
                            } else {
                                deleteFileCount++;
                            }
                        }
                        Logger2.info(TAG, "delete %d files", deleteFileCount);
                        ret = deleteSucc;
                    } else {
                        Logger2.info(TAG, "empty comp. %s", comp.componentId);
                        ret = true;
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "clearCompFiles error. %s", e.getMessage());
                }

                if (ret) {
                    toast("清理成功." + comp.componentId);
                } else {
                    toast("清理失败." + comp.componentId);
                }

                if (listener != null) {
                    invokeOnCleared(ret, listener);
                }
            }
        });
    }

    private File getInterceptFolder(ScanCompInfo comp) {
        return new File(interceptFolder, comp.dirName);
    }

    /**
     * Both paths are made canonical, so ".." and symlinks are resolved before comparing. Adding
     * the separator rejects the base itself and a sibling such as ".../vita_debugger_folder2",
     * while ".../vita_debugger_folder/app/x" passes. An IOException gives false.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String intercept(String componentId, String filePath) {
        if (!enable) {
            return null;
        }

        ScanCompInfo comp = getIntercept(componentId);
        if (comp == null) {
            return null;
        }

        File file = new File(getInterceptFolder(comp), filePath);
        if (!file.isFile()) {
            return null;
        }

        Logger2.info(TAG, "intercept file: %s", file.getPath());
        return file.getAbsolutePath();
    }

    @Override
    public String getComponentDir(String componentId) {
        if (!enable) {
            return null;
        }
        ScanCompInfo comp = getIntercept(componentId);
        if (comp != null) {
            Logger2.info(TAG, "intercept getComponentDir %s", componentId);
            return getInterceptFolder(comp).getAbsolutePath();
        }
        return null;
    }

    @Override
    public long getCompInstallTime(String componentId) {
        if (!enable) {
            return 0;
        }
        ScanCompInfo comp = getIntercept(componentId);
        return comp != null ? comp.getCompInstallTime() : 0;
    }

    @Override
    public List<ScanCompInfo> getAllInterceptedComps() {
        return enable ? intercepted : new ArrayList<>();
    }

    @Override
    public void addInterceptCompChangedListener(InterceptCompChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeInterceptCompChangedListener(InterceptCompChangedListener listener) {
        listeners.remove(listener);
    }

    private void notifyInterceptChanged() {
        // Called on whatever thread changed the list; null entries are skipped.
        for (final InterceptCompChangedListener item : listeners) {
            if (item == null) {
                continue;
            }
            item.onChanged();
        }
    }

    @Override
    public File getDebuggerDir() {
        return interceptFolder;
    }

    private static boolean isMainProcess() {
        return ProcessUtils.isMainProcess();
    }
}
