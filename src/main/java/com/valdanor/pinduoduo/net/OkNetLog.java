package com.valdanor.pinduoduo.net;

import okhttp3.ah;
import okhttp3.aj;

public interface OkNetLog {
    /**
     * Receives a count together with one request and its response.
     */
    void onNetLog(long count, ah request, aj response);
}
