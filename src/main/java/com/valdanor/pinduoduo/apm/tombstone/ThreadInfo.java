package com.valdanor.pinduoduo.apm.tombstone;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A tombstone's Thread message: current_backtrace 4. */
public class ThreadInfo {
    private final List<BacktraceFrame> currentBacktrace = new ArrayList<>();

    static ThreadInfo read(CodedInputStream input) throws IOException {
        ThreadInfo info = new ThreadInfo();
        int tag;
        while ((tag = input.readTag()) != 0) {
            if (tag >>> 3 == 4) {
                int limit = input.pushLimit(input.readRawVarint32());
                info.currentBacktrace.add(BacktraceFrame.read(input));
                input.popLimit(limit);
            } else {
                input.skipField(tag);
            }
        }
        return info;
    }

    public List<BacktraceFrame> getCurrentBacktraceList() {
        return currentBacktrace;
    }
}
