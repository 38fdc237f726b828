/*
 * Turns the callbacks it implements into MonitorEvent reports, each built in a small report*
 * helper and finished with send. Most helpers start from appendTaskInfo or appendProcessInfo,
 * which write the shared moduleId, process, isForeground and exp fields and leave the event open
 * for more fields. Sampling rates and the payload-size limit are read once in the constructor and
 * stay fixed for the instance. Payload sizes are found by marshalling data into Parcels, which
 * runs on a background SafeHandler rather than on the calling thread. Thrown errors reach
 * CrashPlugin only through reportIfFlowControlled, which checks an AB flag first.
 */
package com.valdanor.pinduoduo.ipc.invoker;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import cc.suitalk.ipcinvoker.j_2;
import cc.suitalk.ipcinvoker.k_2;

import com.valdanor.core.ab.AbTestManager;
import com.valdanor.config.ConfigManager;
import com.valdanor.pinduoduo.apm.crash.core.CrashPlugin;
import com.valdanor.pinduoduo.basekit.util.NumberParser;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.ipc.util.BooleanFlags;
import com.valdanor.pinduoduo.ipc.report.MonitorEvent;

import java.util.HashMap;
import java.util.Map;

public class IpcInvokerMonitor implements cc.suitalk.ipcinvoker.i.b_2 {
    /**
     * Sent as "exp" in every event built by this instance, so reports from different hosting
     * processes can be told apart.
     */
    private final String processName;
    /**
     * Both sampling rates are passed to MonitorEvent.isSampled: invokeReportSampling gates only
     * the invoke-begin report, and dataSizeReportSampling gates each payload-size check.
     */
    private final int invokeReportSampling;
    private final int dataSizeReportSampling;
    /**
     * Byte limit for a marshalled payload; parseIntOrDefault falls back to 100 * 1024 = 102400
     * when the configuration gives no value.
     */
    private final int dataSizeThreshold;
    /**
     * Runs the Parcel marshalling for size checks off the caller's thread.
     */
    private final SafeHandler taskExecutor;

    public IpcInvokerMonitor(final String processName) {
        this.processName = processName;
        ConfigManager configManager = ConfigManager.getInstance();
        // The fields are final, so a configuration change reaches only monitors created after it.
        invokeReportSampling = NumberParser.parseIntOrDefault(configManager.getConfiguration("ipcinvoker.invoke_report_sampling", null), 200);
        dataSizeReportSampling = NumberParser.parseIntOrDefault(configManager.getConfiguration("ipcinvoker.task_data_size_report_sampling_v1", null), 10);
        dataSizeThreshold = NumberParser.parseIntOrDefault(configManager.getConfiguration("ipcinvoker.task_data_size_threshold", null), 100 * 1024);
        taskExecutor = HandlerBuilder.createBackgroundWrapper(ThreadBiz.BS);
    }

    @Override
    public void a(final String process, final long costTime) {
        // Reports costTime for the given process together with this monitor's processName, so one
        // event carries both processes.
        MonitorEvent.report(10679L, meb -> reportOnInitEnd(process, costTime, meb));
    }

    private void reportOnInitEnd(final String process, final long costTime, MonitorEvent meb) {
        meb.put("moduleId", "onInitEnd")
                .put("process", process)
                .put("isForeground", BooleanFlags.toFlag(cc.suitalk.ipcinvoker.n.a_2.a()))
                .put("exp", processName)
                .put("costTime", costTime)
                .send();
    }

    @Override
    public boolean a(String executor, final k_2 task, final boolean isAsyncTask) {
        // Returns false when sampling skips the event and true once a report is queued; the end
        // callback below has no such gate.
        if (!MonitorEvent.isSampled(invokeReportSampling)) {
            return false;
        }
        MonitorEvent.report(10679L, meb -> reportInvokeBegin(task, isAsyncTask, meb));
        return true;
    }

    private void reportInvokeBegin(final k_2 task, final boolean isAsyncTask, MonitorEvent meb) {
        appendTaskInfo(meb, "onInvokeBegin", task, isAsyncTask).put("originCount", 1L).send();
    }

    @Override
    public void b(String executor, final k_2 task, final boolean isAsyncTask) {
        MonitorEvent.report(10679L, meb -> reportInvokeEnd(task, isAsyncTask, meb));
    }

    private void reportInvokeEnd(final k_2 task, final boolean isAsyncTask, MonitorEvent meb) {
        appendTaskInfo(meb, "onInvokeEnd", task, isAsyncTask).put("originCount", 1L).send();
    }

    @Override
    public void a(k_2 task, Bundle bundle) {
        // subType 1 marks a Bundle payload and 2 a Parcelable, so a dataTooLarge report shows
        // which kind was too big.
        calculateParcelableSize(task, bundle, 1);
    }

    @Override
    public void a(k_2 task, Parcelable parcelable) {
        calculateParcelableSize(task, parcelable, 2);
    }

    @Override
    public void a(final k_2 task, final Bundle arguments, final Parcelable result) {
        // Sampling is checked on the caller's thread, so unsampled calls skip the Parcel work and
        // the post to taskExecutor.
        if (!MonitorEvent.isSampled(dataSizeReportSampling)) {
            return;
        }
        taskExecutor.postTask("IPCInvoker#calculateDataSize", () -> calculateDataSize(arguments, result, task));
    }

    private void calculateDataSize(Bundle args, Parcelable result, k_2 task) {
        try {
            Parcel parcel = Parcel.obtain();
            parcel.writeBundle(args);
            int dataSize = parcel.dataSize();
            // dataSize is read before recycle because the Parcel returns to the pool and must not
            // be used afterwards.
            parcel.recycle();

            Parcel resultParcel = Parcel.obtain();
            resultParcel.writeParcelable(result, 0);
            int resultSize = resultParcel.dataSize();
            resultParcel.recycle();
            // Nothing is reported unless at least one of the two sizes exceeds the threshold.
            if (dataSize <= dataSizeThreshold && resultSize <= dataSizeThreshold) {
                return;
            }

            MonitorEvent meb = MonitorEvent.create(10952L);
            // bit 4: arguments too large, bit 8: result too large
            int subType = 0;
            // With the default 102400-byte threshold, 150000 bytes of arguments and a 2000-byte
            // result give subType 4 and only dataSize; if both sizes are over, subType is 4 | 8 =
            // 12.
            if (dataSize >= dataSizeThreshold) {
                meb.put("dataSize", dataSize);
                subType |= 4;
            }
            if (resultSize >= dataSizeThreshold) {
                meb.put("resultSize", resultSize);
                subType |= 8;
            }
            cc.suitalk.ipcinvoker.n.d_2.c("IPC.IPCInvokerMonitoringImpl", "calculateDataSize, dataSize:%d or resultData:%d is large than %dByte, task:%s", dataSize, resultSize, dataSizeThreshold, task.f);

            // isAsyncTask is sent as "0" for this check, and subType is sent as a string.
            appendTaskInfo(meb, "dataTooLarge", task, false).put("subType", subType + "").send();
        } catch (Throwable e) {
            // Any failure, such as a payload that cannot be marshalled, is caught here and passed
            // to CrashPlugin only when the AB flag allows it, with false given as its default.
            reportIfFlowControlled(e, "ab_ipcinvoker_data_size_exception_sampling_6110", false);
        }
    }

    @Override
    public void a(final String process, final boolean isConnected, final long duration) {
        MonitorEvent.report(10557L, meb -> reportServiceConnectStatus(process, isConnected, duration, meb));
    }

    private void reportServiceConnectStatus(final String process, final boolean isConnected, final long duration, MonitorEvent meb) {
        // execProcess is the process passed in, and invokeProcess is the value of j_2.d().
        appendProcessInfo(meb, "onServiceConnectStatusChanged", process, j_2.d())
                .put("connected", BooleanFlags.toFlag(isConnected))
                .put("aliveTime", duration)
                .send();
    }

    @Override
    public boolean a(final String targetProcess, final a_2 taskInfo) {
        MonitorEvent.report(10557L, meb -> reportBeforeBindService(targetProcess, taskInfo, meb));
        // Always returns true; the report itself is queued through MonitorEvent.report.
        return true;
    }

    private void reportBeforeBindService(final String targetProcess, final a_2 taskInfo, MonitorEvent meb) {
        appendProcessInfo(meb, "beforeBindService", targetProcess, j_2.d())
                .put("taskClass", taskInfo.b("taskClass", null))
                .send();
    }

    @Override
    public void b(final String targetProcess, final a_2 taskInfo) {
        MonitorEvent.report(10557L, meb -> reportBindService(taskInfo, targetProcess, meb));
    }

    private void reportBindService(a_2 taskInfo, String targetProcess, MonitorEvent meb) {
        // Because "c_t" defaults to the current time, a missing entry gives an age of 0 and
        // isRestartService "0". A creation time 70000 ms ago gives 70000 > 60000, so the flag is
        // "1".
        long currentTime = System.currentTimeMillis();
        long creationTime = taskInfo.b("c_t", currentTime);

        // Unlike the other bind-service reports, the invoking process and task class come from the
        // "c_p" and "c_tc" entries of taskInfo.
        appendProcessInfo(meb, "onBindService", targetProcess, taskInfo.b("c_p", null))
                .put("taskClass", taskInfo.b("c_tc", null))
                .put("isRestartService", BooleanFlags.toFlag((currentTime - creationTime > 60000L)))
                .put("startProcessComponent", cc.suitalk.ipcinvoker.n.a_2.b())
                .send();
    }

    @Override
    public void a(final String targetProcess, final boolean isSuccessful, final long duration, final cc.suitalk.ipcinvoker.i.b_2.a_2 taskInfo) {
        MonitorEvent.report(10557L, meb -> reportAfterBindService(targetProcess, taskInfo, isSuccessful, duration, meb));
    }

    private void reportAfterBindService(String targetProcess, a_2 taskInfo, boolean isSuccessful, long duration, MonitorEvent meb) {
        appendProcessInfo(meb, "afterBindService", targetProcess, j_2.d())
                .put("taskClass", taskInfo.b("taskClass", null))
                .put("success", BooleanFlags.toFlag(isSuccessful))
                .put("costTime", duration)
                .send();
    }

    @Override
    public void a(final String tag, final String msg, final Exception e, final a_2 taskInfo) {
        // The exception is both sent as an event and, when the AB flag allows it, passed to
        // CrashPlugin with false as the default.
        MonitorEvent.report(10557L, meb -> reportException(taskInfo, tag, msg, e, meb));

        reportIfFlowControlled(e, "ab_ipcinvoker_monitoring_exception_sampling_5690", false);
    }

    private void reportException(final a_2 taskInfo, final String tag, final String msg, final Exception e, MonitorEvent meb) {
        // taskInfo may be null, and then only the tag, message, exception and header fields are
        // sent.
        if (taskInfo != null) {
            k_2 task = taskInfo.a();
            // When a task is present, its class and both process fields are recorded; otherwise
            // only the "process" entry of taskInfo is.
            if (task != null) {
                meb.putOpt("taskClass", task.f);
                meb.put("invokeProcess", task.b);
                meb.put("execProcess", task.c);
            } else {
                meb.put("process", taskInfo.c("process", null));
            }

            Map<String, Object> map = taskInfo.b();
            // Entries are copied with their raw values here, while reportErrorOccur keeps only the
            // String values.
            meb.putAll(map);
        }

        meb.put("moduleId", "onExceptionOccur")
                .put("tag", tag)
                .put("msg", msg)
                .put("isForeground", BooleanFlags.toFlag(cc.suitalk.ipcinvoker.n.a_2.a()))
                .put("exp", processName)
                .putOpt("exception", e.getMessage())
                .putOpt("exceptionClass", e.getClass().getName())
                .send();
    }

    @Override
    public void a(final String tag, final String msg, final a_2 taskInfo) {
        MonitorEvent.report(10952L, meb -> reportErrorOccur(taskInfo, tag, msg, meb));
    }

    private void reportErrorOccur(final a_2 taskInfo, final String tag, final String msg, MonitorEvent meb) {
        if (taskInfo != null) {
            Map<String, Object> map = taskInfo.b();
            // toStringMap drops every value that is not a String before the entries are added.
            meb.putOptAll(toStringMap(map));
        }
        meb.put("moduleId", "onErrorOccur")
                .put("tag", tag)
                .put("msg", msg)
                .put("process", j_2.d())
                .put("isForeground", BooleanFlags.toFlag(cc.suitalk.ipcinvoker.n.a_2.a()))
                .put("exp", processName)
                .send();
    }

    @Override
    public void b(final String tag, final String msg, final Exception e, final a_2 taskInfo) {
        // No event is sent here; the exception only goes to CrashPlugin, and true is given as the
        // AB default, unlike at the other two call sites.
        reportIfFlowControlled(e, "ab_ipcinvoker_report_exception_sampling_5910", true);
    }

    @Override
    public void a(final String invokeproc, String execProcess, String eventName, boolean eventImpl) {
        // When the event has an implementation there is nothing to report; only the other case is
        // sent as "register error".
        if (eventImpl) {
            return;
        }
        MonitorEvent.report(70188L, meb -> reportEventError(execProcess, invokeproc, eventName, meb));
    }

    private void reportEventError(String execProcess, String invokeproc, String eventName, MonitorEvent meb) {
        appendProcessInfo(meb, "onEventError", execProcess, invokeproc)
                .put("event", eventName)
                .put("msg", "register error")
                .send();
    }

    /**
     * Always returns a new map; null or empty input gives an empty map, and null or non-String
     * values are skipped.
     */
    private static Map<String, String> toStringMap(final Map<String, Object> map) {
        Map<String, String> stringMap = new HashMap<>();
        if (map != null && map.size() > 0) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getValue() instanceof String) {
                    stringMap.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return stringMap;
    }

    /**
     * Shared gate for crash reporting: the Throwable is reported as handled only when
     * isFlowControl for abExp returns true, with defaultResult passed along.
     */
    private static void reportIfFlowControlled(Throwable t, String abExp, boolean defaultResult) {
        if (AbTestManager.getInstance().isFlowControl(abExp, defaultResult)) {
            CrashPlugin.getInstance().reportHandled(t);
        }
    }

    private void calculateParcelableSize(final k_2 task, final Parcelable parcelable, final int subType) {
        // A null payload returns before sampling is checked.
        if (parcelable == null || !MonitorEvent.isSampled(dataSizeReportSampling)) {
            return;
        }
        taskExecutor.postTask("IPCInvoker#calculateDataSize", () -> checkParcelableSize(parcelable, task, subType));
    }

    private void checkParcelableSize(Parcelable parcelable, k_2 task, int subType) {
        try {
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(parcelable, 0);
            int size = parcel.dataSize();
            parcel.recycle();

            // Uses >=, so under the default limit a payload of exactly 102400 bytes is reported.
            if (size >= dataSizeThreshold) {
                cc.suitalk.ipcinvoker.n.d_2.c("IPC.IPCInvokerMonitoringImpl", "dataSize:%d is large than %dByte, task:%s", size, dataSizeThreshold, task.f);
                MonitorEvent.report(10952L, meb -> reportDataTooLarge(task, subType, size, meb));
            }
        } catch (Throwable t) {
            reportIfFlowControlled(t, "ab_ipcinvoker_data_size_exception_sampling_6110", false);
        }
    }

    private void reportDataTooLarge(k_2 task, int subType, int size, MonitorEvent meb) {
        // isAsyncTask is sent as "1" for single-payload checks.
        appendTaskInfo(meb, "dataTooLarge", task, true)
                .put("subType", subType + "")
                .put("dataSize", size)
                .send();
    }

    /**
     * Writes the header for process-level events and returns meb for chaining; callers must still
     * call send.
     */
    MonitorEvent appendProcessInfo(MonitorEvent meb, final String module, final String execProcess, final String invokeProcess) {
        return meb.put("moduleId", module)
                .put("execProcess", execProcess)
                .put("invokeProcess", invokeProcess)
                .put("isForeground", BooleanFlags.toFlag(cc.suitalk.ipcinvoker.n.a_2.a()))
                .put("exp", processName);
    }

    /**
     * Writes the same kind of header for task-level events, plus the task class, the async flag
     * and every entry of task.g.b(); callers must still call send.
     */
    MonitorEvent appendTaskInfo(MonitorEvent meb, final String moduleId, final k_2 task, boolean isAsyncTask) {
        return meb.put("moduleId", moduleId)
                .put("execProcess", task.c)
                .put("invokeProcess", task.b)
                .put("isForeground", BooleanFlags.toFlag(cc.suitalk.ipcinvoker.n.a_2.a()))
                .put("taskClass", task.f)
                .put("isAsyncTask", BooleanFlags.toFlag(isAsyncTask))
                .put("exp", processName)
                .putAll(task.g.b());
    }
}
