/*
 * Holds one thread parsed from an ANR trace: its name, tid, the stackKey chosen by AnrParser and
 * its ordered LogEntry frames. Helpers test for the main thread, list the frame text and print a
 * tab- and newline-separated dump.
 */
package com.valdanor.pinduoduo.apm.anr;

import com.valdanor.pinduoduo.apm.common.protocol.LogEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ThreadInfo {
    private static final Set<String> systemPrefixes = new HashSet<>(Arrays.asList(
            "android.",
            "dalvik.",
            "java.",
            "com.android.",
            "libcore.",
            "de.robv.android"
    ));

    public String threadName;
    public String stackKey;
    public long threadId;
    /**
     * Public and mutable: AnrParser appends to this list and may replace it with a 150-element
     * subList view.
     */
    public List<LogEntry> frames = new ArrayList<>();

    public String getThreadName() {
        return threadName;
    }

    public String getStackKey() {
        return stackKey;
    }

    public List<LogEntry> getFrames() {
        return frames;
    }

    public boolean isMainThread() {
        // Only the exact name "main" qualifies; AnrParser relies on this test to put the thread
        // first.
        return "main".equals(threadName);
    }

    public long getThreadId() {
        return threadId;
    }

    public boolean hasFrames() {
        // AnrParser keeps a thread only when this holds, meaning it has a name and at least one
        // frame.
        return frames.size() > 0 && threadName != null;
    }

    public List<String> getFrameLines() {

        // The list starts non-null, so this case arises only if a caller assigned null to the
        // public field.
        if (frames == null) {
            return null;
        }

        List<String> lines = new ArrayList<>();
        for (LogEntry entry : frames) {
            // Returns each frame's content in parse order; lines starting with "-" appear as their
            // raw text.
            lines.add(entry.content);
        }
        return lines;
    }

    @Override
    public String toString() {
        // Produces a "threadName=…\tstackKey=…\tthreadId=…" line, followed by one line per frame.
        StringBuilder builder = new StringBuilder();
        builder.append("threadName=").append(threadName).append("\t");
        builder.append("stackKey=").append(stackKey).append("\t");
        builder.append("threadId=").append(threadId).append("\n");

        for (LogEntry frame : frames) {
            builder.append(frame.toString()).append("\n");
        }

        return builder.toString();
    }
}
