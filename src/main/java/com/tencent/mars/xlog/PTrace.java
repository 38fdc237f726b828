/*
 * Process-wide timing tracer keyed by method name. The first dot for a name starts a record; each
 * later dot appends the step detail with milliseconds since the previous dot and since the first,
 * then logs the whole accumulated string. end discards the record, so the next dot for that name
 * starts over.
 */
package com.tencent.mars.xlog;

import java.util.HashMap;

public class PTrace {
    private static PTrace pTrace;
    HashMap<String, Record> recordHashMap = new HashMap<>();

    private PTrace() {
    }

    class Record {
        long lastTime;
        long startTime;
        String detail = "";
    }

    public static PTrace getInstance() {
        if (pTrace == null) {
            pTrace = new PTrace();
        }
        return pTrace;
    }

    public void dot(String tag, String methodName, String detail) {
        Record record;
        long current;
        if (!this.recordHashMap.containsKey(methodName)) {
            record = new Record();
            record.startTime = System.currentTimeMillis();
            record.lastTime = System.currentTimeMillis();
            record.detail = methodName + "---" + detail + ";";
            this.recordHashMap.put(methodName, record);
        } else {
            record = this.recordHashMap.get(methodName);
            current = System.currentTimeMillis();
            long cost = current - record.lastTime;
            record.lastTime = current;
            // Example: a first dot at 1000 ms with detail a logs m---a; then a dot at 1250 with b
            // appends b:250;total=250; and one at 1400 with c appends c:150;total=400;.
            record.detail = record.detail + detail + ":" + cost + ";total=" + (current - record.startTime) + ";";
        }
        PLog.i(tag, "ptrace: %s", record.detail);
    }

    public void end(String methodName, boolean success) {
        if (this.recordHashMap.containsKey(methodName)) {
            this.recordHashMap.remove(methodName);
        }
    }
}
