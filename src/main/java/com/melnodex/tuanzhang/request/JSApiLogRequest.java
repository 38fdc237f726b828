package com.melnodex.tuanzhang.request;

/**
 * log: level is info, debug, error or warning.
 */
public class JSApiLogRequest {

    private String level;
    public void setLevel(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }

    private String log;
    public void setLog(String log) {
        this.log = log;
    }

    public String getLog() {
        return log;
    }
}
