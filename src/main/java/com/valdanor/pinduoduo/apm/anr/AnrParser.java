/*
 * Turns ANR trace text into a list of ThreadInfo records, one line at a time. A line matching the
 * header pattern (quoted name, prio, tid) starts a thread, unless the name is empty or matches an
 * ignored pattern. Later lines become LogEntry frames when they are native frames that name a .so,
 * lines containing "at" plus text, or lines starting with "-". A blank line closes the thread,
 * which is kept only if it has frames. Native frames carry their pc as timestamp and a so-uuid
 * from PluginHelper as tag. The first native or "at" frame becomes the thread's stackKey.
 */
package com.valdanor.pinduoduo.apm.anr;

import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.protocol.LogEntry;
import com.valdanor.pinduoduo.apm.crash.core.PluginHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnrParser {

    /**
     * Group 1 is the quoted thread name and group 2 the decimal tid; for example, "\"main\" prio=5
     * tid=1 Native" gives main and 1.
     */
    private static Pattern threadHeaderPattern = Pattern.compile("\"(.*)\".*prio=\\d+\\s+tid=(\\d+).*");
    /**
     * Matches native frames such as "#00 pc 0004a1b0  /system/lib/libc.so (read+8)". Group 1 is
     * the pc in hex, group 2 the text from the path onward, and group 3 the .so file name
     * (libc.so).
     */
    private static Pattern framePattern = Pattern.compile("#\\d+\\s+pc\\s+([0-9a-zA-Z]+)\\s+(.*/([^/]+\\.so).*)");
    private static Pattern atPattern = Pattern.compile("at\\s+(.+)");
    /**
     * Names matching any of these patterns never start a thread. Matching uses find(), so the
     * unanchored patterns hit anywhere in the name.
     */
    private static Pattern[] ignoredThreadPatterns = new Pattern[]{
            Pattern.compile("^xcrash.*"),
            Pattern.compile("^Signal Catcher$"),
            Pattern.compile("^Jit thread pool.*"),
            Pattern.compile(".*Chrome.*"),
            Pattern.compile("^Profile Saver.*")
    };

    public static List<ThreadInfo> parse(String trace, boolean isVerboseDebug) {
        List<ThreadInfo> ret = new ArrayList<>();

        ThreadInfo curThread = null;
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        // A null trace throws here and, like a charset failure, returns the empty list.
        try {
            in = new ByteArrayInputStream(trace.getBytes("UTF-8"));
        } catch (Exception e) {
            PapmLogger.logInfo("Papm.Anr.Parser", e.getMessage());
            return ret;
        }

        try {
            isr = new InputStreamReader(in, "UTF-8");
        } catch (Exception e) {
            PapmLogger.logInfo("Papm.Anr.Parser", e.getMessage());
            return ret;
        }

        // Maps .so file names, taken from frame group 3, to the ids stored as frame tags.
        Map<String, String> uniqueIdMap = PluginHelper.getSoUuidMap();

        try {
            reader = new BufferedReader(isr);
            String line;

            while ((line = reader.readLine()) != null) {
                if (isVerboseDebug) {
                    PapmLogger.logInfo("Papm.Anr.Parser", line);
                }

                // Trimming lets indented frame lines match the patterns, and it turns
                // whitespace-only lines into the blank lines that close a thread.
                line = line.trim();
                if (TextUtils.isEmpty(line)) {
                    if (curThread != null && curThread.hasFrames()) {
                        // Only the first 150 frames are kept. subList returns a view backed by the
                        // original list.
                        if (curThread.frames.size() > 150) {
                            curThread.frames = curThread.frames.subList(0, 150);
                        }
                        if (curThread.isMainThread()) {
                            // The main thread goes to index 0 so that consumers find it first,
                            // whatever its position in the trace.
                            ret.add(0, curThread);
                        } else {
                            ret.add(curThread);
                        }
                        // The check runs after the add, so the result holds at most 201 threads;
                        // the lines that follow are not read.
                        if (ret.size() > 200) {
                            break;
                        }

                        curThread = null;
                    }
                    continue;
                }

                // check thread header
                Matcher matcher = threadHeaderPattern.matcher(line);
                if (matcher.find()) {
                    final String threadName = matcher.group(1);
                    if (!isUsableThread(threadName)) {
                        PapmLogger.logDebug("Papm.Anr.Parser", "thread : " + threadName + " ,usable.");
                        continue;
                    }

                    curThread = new ThreadInfo();
                    curThread.threadName = threadName;
                    curThread.threadId = SafeIntParser.parse(matcher.group(2));
                    continue;
                }

                // check if in thread scope
                if (curThread == null) {
                    // Lines before the first usable header belong to no thread and are skipped.
                    continue;
                }

                // check frame pattern
                matcher = framePattern.matcher(line);
                boolean isFrameValid = matcher.find();

                // check atPattern pattern
                Matcher atMatcher = atPattern.matcher(line);
                // The "at" pattern uses find(), so it matches "at" followed by whitespace anywhere
                // in the line, not only at its start.
                boolean isMatcheAtException = atMatcher.find();

                // check line is a frame
                final LogEntry frame;
                // priority records the frame's 0-based position within the thread. Lines starting
                // with "-", such as lock notes, are kept as frames too.
                if (isFrameValid || isMatcheAtException || line.startsWith("-")) {
                    frame = new LogEntry();
                    curThread.frames.add(frame);
                    frame.priority = curThread.frames.size() - 1;
                } else {
                    continue;
                }

                // When a line matches both patterns, the native-frame branch wins.
                if (isFrameValid) {
                    // retrieve timestamp, frame content and tag
                    frame.timestamp = SafeLongParser.parse(matcher.group(1), 16);
                    frame.content = matcher.group(0);

                    String uniqueId = uniqueIdMap.get(matcher.group(3));
                    // Libraries that are missing from the uuid map get "" as their tag.
                    frame.tag = uniqueId != null ? uniqueId : "";

                    if (curThread.stackKey == null) {
                        curThread.stackKey = frame.content;
                    }
                } else if (isMatcheAtException) {
                    frame.content = atMatcher.group(1);

                    if (curThread.stackKey == null) {
                        curThread.stackKey = frame.content;
                    }
                } else {
                    // Lines starting with "-" keep their full trimmed text and never set stackKey.
                    frame.content = line;
                }
            }
        } catch (Exception e) {
            // An error while reading ends parsing early; threads already added are still returned.
            PapmLogger.logInfo("Papm.Anr.Parser", Log.getStackTraceString(e));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }

        return ret;
    }

    /**
     * An empty or null name counts as unusable before any pattern is tried.
     */
    private static boolean isUsableThread(String threadName) {
        if (TextUtils.isEmpty(threadName)) {
            return false;
        }

        for (Pattern pattern : ignoredThreadPatterns) {
            if (pattern.matcher(threadName).find()) {
                return false;
            }
        }

        return true;
    }
}
