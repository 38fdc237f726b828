package com.valdanor.pinduoduo.upload.core;

import java.util.List;
import java.util.Map;

import okhttp3.Dns;

/**
 * One upload request, run synchronously on the caller's thread; cancel may come from another.
 */
public interface Call<T> {

    T execute(ProgressListener listener);

    void cancel();

    /**
     * Makes calls for requests. The pins map (host pattern to "sha256/..." pins) is given to the
     * client's certificate pinner; attr carries per-call options such as "speedLimit".
     */
    interface CallFactory<Q, R> {
        Call<R> create(Q request, Map<String, List<String>> pins, Dns dns, Map<String, String> attr);

        Call<R> create(Q request, Dns dns, Map<String, String> attr);
    }
}
