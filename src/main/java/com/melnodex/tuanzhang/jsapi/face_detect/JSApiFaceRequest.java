/*
 * Plain field holder for the JSON body of a liveness request; JSApiFaceDetect reads only bizType
 * and extraInfo.ticket.
 */
package com.melnodex.tuanzhang.jsapi.face_detect;

public class JSApiFaceRequest {
    public boolean use4x3;

    public String appId;

    public String bizType;

    public boolean showName;

    public ExtraInfo extraInfo = new ExtraInfo();

    public static class ExtraInfo {
        public String ticket;

        public String process_id;
    }
}
