/*
 * A plain log-line record whose toString joins priority, tag, timestamp, content and enabled with
 * tabs. source is not included.
 */
package com.valdanor.pinduoduo.apm.common.protocol;

public class LogEntry {
    public String source;
    public int priority;
    public String tag;
    public long timestamp;
    public String content;
    public boolean enabled;

    @Override
    public String toString() {
        return priority + "\t" + tag + "\t" + timestamp + "\t" + content + "\t" + enabled;
    }
}
