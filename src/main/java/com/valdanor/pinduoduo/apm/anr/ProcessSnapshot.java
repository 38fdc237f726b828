/*
 * Builds a JSON-serializable snapshot of the current process. The caller supplies the main thread
 * stack, the happen time, the usage duration and extra entries through the builder. build then
 * fills in the process name, app version, foreground state, heap figures and a numeric version
 * code, taken from PapmCore, AppUtils and the Java Runtime. The SerializedName annotations fix the
 * JSON keys that toString produces through JsonUtils.
 */
package com.valdanor.pinduoduo.apm.anr;

import android.app.Application;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessSnapshot {

    @SerializedName("processName")
    public String processName;

    @SerializedName("happenTime")
    public long happenTime;

    @SerializedName("appVersion")
    public String appVersion;

    @SerializedName("usageDuration")
    public long usageDuration;

    @SerializedName("isForeground")
    public boolean foreground;

    @SerializedName("mainThreadStack")
    public List<String> mainThreadStack;

    /**
     * Runtime.totalMemory at build time: the heap the VM currently holds, in bytes.
     */
    @SerializedName("totalMemory")

    public long totalMemory;

    /**
     * Runtime.maxMemory: the largest heap the VM will attempt to use, in bytes.
     */
    @SerializedName("maxMemory")
    public long maxMemory;

    /**
     * Runtime.freeMemory: the unused part of totalMemory, so the used heap is totalMemory minus
     * freeMemory.
     */
    @SerializedName("freeMemory")
    public long freeMemory;

    /**
     * Parsed with SafeIntParser from PlatformInfo.getCompactAppId.
     */
    @SerializedName("realVersionCode")
    public int realVersionCode;

    /**
     * Starts as an empty map so that addExtraInfo can call putAll directly. Passing a null map to
     * addExtraInfo throws.
     */
    @SerializedName("extraInfo")

    public Map<String, String> extraInfo = new HashMap<>();

    private ProcessSnapshot() {
    }

    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }

    public static class ProcessSnapshotBuilder {
        private ProcessSnapshot snapshot = new ProcessSnapshot();

        private ProcessSnapshotBuilder() {
        }

        public static ProcessSnapshotBuilder create() {
            return new ProcessSnapshotBuilder();
        }

        public ProcessSnapshotBuilder setMainThreadStack(List<String> mainThreadStack) {
            this.snapshot.mainThreadStack = mainThreadStack;

            return this;
        }

        public ProcessSnapshotBuilder setUsageDuration(long value) {
            this.snapshot.usageDuration = value;

            return this;
        }

        public ProcessSnapshotBuilder setHappenTime(long value) {
            this.snapshot.happenTime = value;

            return this;
        }

        public ProcessSnapshotBuilder addExtraInfo(Map<String, String> value) {
            this.snapshot.extraInfo.putAll(value);

            return this;
        }

        /**
         * Returns null when no main thread stack was set. Otherwise the process-wide fields are
         * read at this moment, so memory figures describe the time of build, not happenTime.
         */
        public ProcessSnapshot build() {
            if (snapshot.mainThreadStack == null) {
                return null;
            }

            final PlatformInfo info = PapmCore.getInstance().getLogger();
            Application application = PapmCore.getInstance().getApplication();
            snapshot.processName = AppUtils.getProcessName(application);
            snapshot.appVersion = info.getAppVersion();
            snapshot.foreground = AppUtils.isForeground(application);

            snapshot.totalMemory = Runtime.getRuntime().totalMemory();
            snapshot.maxMemory = Runtime.getRuntime().maxMemory();
            snapshot.freeMemory = Runtime.getRuntime().freeMemory();

            snapshot.realVersionCode = SafeIntParser.parse(info.getCompactAppId());

            return snapshot;
        }
    }
}
