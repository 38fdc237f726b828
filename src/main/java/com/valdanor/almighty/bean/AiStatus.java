/*
 * Holds a StatusCode with an optional business code and message. The shorter constructors chain
 * down to the full one, defaulting bizCode to 0 and msg to an empty string.
 */
package com.valdanor.almighty.bean;

public class AiStatus {
    public final StatusCode code;
    public final int bizCode;
    public final String msg;

    public AiStatus(StatusCode code) {
        this(code, "");
    }

    public AiStatus(StatusCode code, String msg) {
        this(code, 0, msg);
    }

    public AiStatus(StatusCode code, int bizCode, String msg) {
        this.code = code;
        this.bizCode = bizCode;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "AlmightyAiStatus{" +
                "code=" + code +
                ", bizCode=" + bizCode +
                ", msg='" + msg + '\'' +
                '}';
    }
}
