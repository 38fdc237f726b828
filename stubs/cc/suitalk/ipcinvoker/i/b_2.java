// Stand-in for IPCInvoker (cc.suitalk.ipcinvoker, not served): the host's monitor of init, invokes,
// payload sizes, service binding and errors.
package cc.suitalk.ipcinvoker.i;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cc.suitalk.ipcinvoker.k_2;

public interface b_2 {
    /** Init ended in the process after costTime ms. */
    void a(String process, long costTime);

    /** An invoke begins; true when it was reported. */
    boolean a(String executor, k_2 task, boolean isAsyncTask);

    /** An invoke ended. */
    void b(String executor, k_2 task, boolean isAsyncTask);

    void a(k_2 task, Bundle bundle);

    void a(k_2 task, Parcelable parcelable);

    void a(k_2 task, Bundle arguments, Parcelable result);

    void a(String process, boolean isConnected, long duration);

    boolean a(String targetProcess, a_2 taskInfo);

    void b(String targetProcess, a_2 taskInfo);

    void a(String targetProcess, boolean isSuccessful, long duration, a_2 taskInfo);

    void a(String tag, String msg, Exception e, a_2 taskInfo);

    void a(String tag, String msg, a_2 taskInfo);

    void b(String tag, String msg, Exception e, a_2 taskInfo);

    void a(String invokeProcess, String execProcess, String eventName, boolean eventImpl);

    /** The data reported with an event: its task, if any, and named values. */
    class a_2 {
        private final k_2 task;
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public a_2(k_2 task) {
            this.task = task;
        }

        public k_2 a() {
            return task;
        }

        public Map<String, Object> b() {
            return values;
        }

        public String b(String key, String defaultValue) {
            Object value = values.get(key);
            return value instanceof String ? (String) value : defaultValue;
        }

        public long b(String key, long defaultValue) {
            Object value = values.get(key);
            return value instanceof Number ? ((Number) value).longValue() : defaultValue;
        }

        public String c(String key, String defaultValue) {
            Object value = values.get(key);
            return value == null ? defaultValue : String.valueOf(value);
        }
    }
}
