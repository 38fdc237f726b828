package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An HTTP request sent over the long link.
 */
public class TitanUriRequest {
    public String method;
    public String fullUrl;
    public String host;
    public HashMap<String, ArrayList<String>> headers;
    public byte[] body;
    public int retryCount;
    public boolean needAuth;
    public boolean waitLongLink;
    public boolean canFastRetry;
    public String sourceProcess;
    public String shardKey;
    public String shardValue;
    public String shardBizUnit;
    public List<String> preLoadBizList;
    public long startTs;
    public long taskId;

    @Override
    public String toString() {
        return "TitanUriRequest{method=" + method + ", fullUrl=" + fullUrl + ", host=" + host + ", retryCount=" + retryCount
                + ", sourceProcess=" + sourceProcess + '}';
    }
}
