/*
 * Loads, reports and downloads the pnn native library through the host. loadPnn times
 * loadPnnLibrary, which checks the context and host, requires pnn to be installed and the yuv
 * loader to succeed, loads pnn, and then injects JNI bindings through AiInitializer. The first
 * attempt that reaches loadLibrary reports its result and cost time as metrics, plus a stack trace
 * on failure; later attempts return from reportLoad at once. downloadPnn asks the host file system
 * to fetch pnn and maps the outcome to an AiStatus for the callback.
 */
package com.valdanor.almighty.ai;

import android.content.Context;
import android.os.Build;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.bean.AiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.bean.StatusCode;
import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;
import com.valdanor.almighty.loader.SoLoader;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.platform.PuppetHolder;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.util.FileCheckUtils;
import com.valdanor.almighty.util.TimeUtils;
import com.valdanor.almighty.yuv.YuvLoader;
import com.valdanor.logger.Logger2;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AiSoManager {

    /**
     * Set by the first reportLoad call; because it is static, later reportLoad calls return at
     * once.
     */
    private static boolean reported;

    public static boolean loadPnn(Context context) {
        double start = TimeUtils.now();
        boolean success = loadPnnLibrary(context);
        // Cost is the difference of two TimeUtils.now readings, narrowed to float for the log
        // line.
        float costTime = (float) (TimeUtils.now() - start);
        Logger2.info("Almighty.Pnn", "load, %b, cost time:%f", success, costTime);
        return success;
    }

    private static boolean loadPnnLibrary(Context context) {
        if (context == null) {
            Logger2.warn("Almighty.Pnn", "load, context is null");
            return false;
        }
        AlmightyHost host = getAlmightyOrNull();
        if (host == null) {
            return false;
        }
        SoLoader soLoader = host.getSoLoader();
        // Each early return comes before loadLibrary, so these cases are neither timed nor
        // reported.
        if (!soLoader.isInstalled(context, "pnn")) {
            Logger2.info("Almighty.Pnn", "load, %s not exists", "pnn");
            return false;
        }
        if (!YuvLoader.load()) {
            Logger2.info("Almighty.Pnn", "load, %s failed!", "yuv");
            return false;
        }
        double start = TimeUtils.now();
        try {
            soLoader.loadLibrary("pnn");
            float costTime = (float) (TimeUtils.now() - start);
            reportLoad(host, costTime, null);
        } catch (Throwable e) {
            float costTime = (float) (TimeUtils.now() - start);
            Logger2.info("Almighty.Pnn", "load, pnn failed!", e);
            reportLoad(host, costTime, e);
            return false;
        }
        // After a successful load, the result is whatever injectJni returns, which is false only
        // when no host is available.
        return AiInitializer.injectJni();
    }

    private static String getCpuAbi() {
        // API 21 and up use the first supported ABI, or an empty string when that list is empty;
        // older releases fall back to CPU_ABI.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : "";
    }

    private static void reportLoad(AlmightyHost host, float costTime, Throwable error) {
        if (reported) {
            return;
        }
        reported = true;
        AlmightyReporter reporter = host.getReporter();
        Map<String, String> tags = new HashMap<>();
        // Event is 0 for success and 1 for failure; the same tags map is reused for the error
        // report below.
        tags.put("Event", error == null ? "0" : "1");
        String componentVersion = null;
        // The version lookup runs only when the resolved name isn't empty, and a missing version
        // becomes an empty string, so the tag is always present.
        String pnnComponent = SoLoader.getInstance().resolveName("pnn");
        if (!FileCheckUtils.isEmpty(pnnComponent)) {
            componentVersion = host.getFileSystem().getVersion(pnnComponent);
        }
        componentVersion = componentVersion != null ? componentVersion : "";
        tags.put("ComponentVersion", componentVersion);
        String abi = getCpuAbi();
        tags.put("ABI", abi);
        Map<String, Float> floats = new HashMap<>();
        floats.put("CostTime", costTime);
        reporter.reportPMM(90398L, tags, null, null, floats);
        Logger2.info("Almighty.Pnn", "reportLoad, rate, tags:%s, floats:%s", tags, floats);

        if (error != null) {
            // The map is cleared so the error report carries only version, ABI and the error text,
            // without the Event tag.
            tags.clear();
            tags.put("ComponentVersion", componentVersion);
            tags.put("ABI", abi);
            tags.put("ErrorMsg", stackTraceOf(error));
            reporter.reportPMM(90399L, tags, null, null, null);
            Logger2.info("Almighty.Pnn", "reportLoad, err, tags:%s", tags);
        }
    }

    /**
     * Writes the message on the first line, then the full stack trace; closing a StringWriter
     * leaves the written text intact.
     */
    private static String stackTraceOf(Throwable error) {
        StringWriter sWriter = new StringWriter();
        PrintWriter pWriter = new PrintWriter(sWriter);
        pWriter.println(error.getMessage());
        error.printStackTrace(pWriter);
        pWriter.close();
        try {
            sWriter.close();
        } catch (IOException e) {
            Logger2.info("Almighty.Pnn", "close writer", e);
        }
        return sWriter.toString();
    }

    /**
     * Without a host, the callback gets PLUGIN_AI_NOT_START at once. With one, the listener passes
     * SUCCESS or DOWNLOAD_SO_FAILED. A null callback is allowed and gets nothing.
     */
    public static void downloadPnn(boolean forceDownload, String source, final AlmightyCallback<AiStatus> callback) {
        AlmightyHost host = getAlmightyOrNull();
        if (host == null) {
            if (callback != null) {
                callback.callback(new AiStatus(StatusCode.PLUGIN_AI_NOT_START));
            }
            return;
        }
        host.getFileSystem()
                .download(
                        Collections.singletonList("pnn"),
                        new AlmightyFileDownloadListener() {
                            @Override
                            public void onSuccess(String name) {
                                if (callback != null) {
                                    callback.callback(new AiStatus(StatusCode.SUCCESS));
                                }
                            }

                            @Override
                            public void onFailed(String name) {
                                if (callback != null) {
                                    callback.callback(new AiStatus(StatusCode.DOWNLOAD_SO_FAILED, "pnn"));
                                }
                            }
                        },
                        forceDownload, source);
    }

    /**
     * Runs the same PuppetHolder setup and start steps before reading the host, and logs when none
     * is returned.
     */
    private static AlmightyHost getAlmightyOrNull() {
        PuppetHolder.setup();
        PuppetHolder.start();
        AlmightyHost host = Almighty.getAlmighty();
        if (host == null) {
            Logger2.warn("Almighty.Pnn", "getAlmighty, null");
            return null;
        }
        return host;
    }
}
