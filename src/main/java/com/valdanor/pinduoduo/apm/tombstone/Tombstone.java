package com.valdanor.pinduoduo.apm.tombstone;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of Android's protobuf tombstone (tombstone.proto, read from ApplicationExitInfo's
 * trace of a native crash) that the exit info report prints: tid 6, signal_info 10,
 * abort_message 14, causes 15 and threads 16 (a map of thread id to thread). Other fields are
 * skipped.
 */
public class Tombstone {
    private int tid;
    private SignalInfo signalInfo;
    private String abortMessage = "";
    private final List<CauseInfo> causes = new ArrayList<>();
    private final Map<Integer, ThreadInfo> threads = new HashMap<>();

    public static Tombstone parseFrom(InputStream is) throws IOException {
        CodedInputStream input = CodedInputStream.newInstance(is);
        Tombstone tombstone = new Tombstone();
        int tag;
        while ((tag = input.readTag()) != 0) {
            switch (tag >>> 3) {
                case 6:
                    tombstone.tid = input.readUInt32();
                    break;
                case 10: {
                    int limit = input.pushLimit(input.readRawVarint32());
                    tombstone.signalInfo = SignalInfo.read(input);
                    input.popLimit(limit);
                    break;
                }
                case 14:
                    tombstone.abortMessage = input.readString();
                    break;
                case 15: {
                    int limit = input.pushLimit(input.readRawVarint32());
                    tombstone.causes.add(CauseInfo.read(input));
                    input.popLimit(limit);
                    break;
                }
                case 16: {
                    int limit = input.pushLimit(input.readRawVarint32());
                    readThreadEntry(input, tombstone.threads);
                    input.popLimit(limit);
                    break;
                }
                default:
                    input.skipField(tag);
            }
        }
        return tombstone;
    }

    /** A map entry: key 1 the thread id, value 2 the thread. */
    private static void readThreadEntry(CodedInputStream input, Map<Integer, ThreadInfo> threads) throws IOException {
        int key = 0;
        ThreadInfo value = null;
        int tag;
        while ((tag = input.readTag()) != 0) {
            if (tag >>> 3 == 1) {
                key = input.readUInt32();
            } else if (tag >>> 3 == 2) {
                int limit = input.pushLimit(input.readRawVarint32());
                value = ThreadInfo.read(input);
                input.popLimit(limit);
            } else {
                input.skipField(tag);
            }
        }
        if (value != null) {
            threads.put(key, value);
        }
    }

    public int getTid() {
        return tid;
    }

    public SignalInfo getSignalInfo() {
        return signalInfo;
    }

    public String getAbortMessage() {
        return abortMessage;
    }

    public List<CauseInfo> getCausesList() {
        return causes;
    }

    public Map<Integer, ThreadInfo> getThreadsMap() {
        return threads;
    }
}
