/*
 * Singleton holding one OkHttpClient whose application interceptors run in the order added:
 * NormalizeInterceptor outermost, then RetryInterceptor, then GzipRequestInterceptor nearest the
 * network. So each retry compresses the body again, and normalizing applies once, to the final
 * response after all retries.
 */
package com.valdanor.pinduoduo.arch.quickcall.c;

import com.valdanor.pinduoduo.arch.quickcall.b.a.GzipRequestInterceptor;
import com.valdanor.pinduoduo.arch.quickcall.b.a.NormalizeInterceptor;
import com.valdanor.pinduoduo.arch.quickcall.b.a.RetryInterceptor;
import com.valdanor.pinduoduo.net_base.hera.model.QuickcallOptions;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class QuickCallClient {

    OkHttpClient client;

    private QuickCallClient(){
        client = new OkHttpClient.Builder().addInterceptor(new NormalizeInterceptor()).addInterceptor(new RetryInterceptor())
                .addInterceptor(new GzipRequestInterceptor())
                .build();
    }
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built client.
     */
    private static volatile QuickCallClient instance;
    public static QuickCallClient getInstance(){
        if (instance == null){
            synchronized (QuickCallClient.class){
                if (instance == null){
                    instance = new QuickCallClient();
                }
            }
        }
        return instance;
    }


    public Call newCall(Request request, QuickcallOptions quickcallOptions){
        return client.newCall(request);
    }
}
