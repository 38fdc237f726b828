package com.valdanor.pinduoduo.apm.anr;

import com.valdanor.pinduoduo.apm.common.protocol.LogEntry;
import com.valdanor.pinduoduo.apm.common.protocol.StackFrameInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns one parsed stack line into the report's stack frame JSON. The LogEntry is filled as
 * AnrParser fills it: priority is the frame index, content the line, timestamp the pc and tag the
 * library's build id; the last two are written only when the line named a native library.
 */
public class LogEntryConverter {
    public static JSONObject toJson(LogEntry entry) {
        JSONObject frame = StackFrameInfo.buildStackFrame(entry.content, "", entry.priority);
        try {
            if (entry.timestamp != 0) {
                frame.put("pc", entry.timestamp);
            }
            if (entry.tag != null && !entry.tag.isEmpty()) {
                frame.put("buildId", entry.tag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return frame;
    }
}
