/*
 * Result sent back to JS after liveness detection; JSApiFaceDetect does not set identifyId.
 */
package com.melnodex.tuanzhang.jsapi.face_detect;

public class JSApiFaceResponse {
    public boolean passed;
    public String ticket;
    public String identifyId;
    public int errorCode;
    public String errorInfo;
}
