/*
 * Pairs an AiStatus with an optional payload. The failure factories set data to null, and the
 * success factories give the status StatusCode.SUCCESS.
 */
package com.valdanor.almighty.bean;

public class AiResponse<T> {
    protected final AiStatus status;
    protected final T data;

    public AiResponse(AiStatus status, T data) {
        this.status = status;
        this.data = data;
    }

    public static <T> AiResponse<T> ofStatus(AiStatus status) {
        return new AiResponse<>(status, null);
    }

    public static <T> AiResponse<T> ofCode(StatusCode code) {
        return new AiResponse<>(new AiStatus(code), null);
    }

    public static <T> AiResponse<T> success(T data) {
        return new AiResponse<>(new AiStatus(StatusCode.SUCCESS), data);
    }

    /**
     * bizCode lets a success carry a secondary number. The message here is null, not the empty
     * string that the one-argument AiStatus constructor supplies.
     */
    public static <T> AiResponse<T> successWithBizCode(T data, int bizCode) {
        return new AiResponse<>(new AiStatus(StatusCode.SUCCESS, bizCode, null), data);
    }

    public AiStatus getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        // The status is printed under the label "code".
        return "AlmightyAiResponse{" +
                "code=" + status +
                ", data=" + data +
                '}';
    }
}
