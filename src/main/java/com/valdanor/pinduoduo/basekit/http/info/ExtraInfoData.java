/*
 * Holds the headers, the extra values keyed by name, and an HttpError for one request; toString
 * prints all three, and any of them may be null.
 */
package com.valdanor.pinduoduo.basekit.http.info;

import com.valdanor.pinduoduo.basekit.http.entity.HttpError;

import java.util.Map;

public class ExtraInfoData {
    public Map<String, String> headers;
    public Map<String, Object> extraInfo;
    public HttpError httpError;

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ExtraInfoData{");
        sb.append("headers=").append(headers);
        sb.append(", extraInfo=").append(extraInfo);
        sb.append(", httpError=").append(httpError);
        sb.append('}');
        return sb.toString();
    }
}
