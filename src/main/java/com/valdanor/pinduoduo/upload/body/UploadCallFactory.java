/*
 * Hands out one HttpUploadCaller per request, built on a shared OkHttp client derived from the
 * provider's base client. Each client is created lazily by double-checked locking: the volatile
 * field is tested, then tested again under a lock, so concurrent first calls build it once and
 * later calls skip the lock. The pinned create call adds every pin listed for every host, and both
 * create calls fall back to the system resolver when dns is null.
 */
package com.valdanor.pinduoduo.upload.body;

import java.util.List;
import java.util.Map;

import com.valdanor.pinduoduo.upload.client.ClientProvider;
import com.valdanor.pinduoduo.upload.core.Call;
import com.valdanor.pinduoduo.upload.core.http.HttpRequest;
import com.valdanor.pinduoduo.upload.core.http.HttpResponseBody;

import okhttp3.OkHttpClient;
import okhttp3.CertificatePinner;
import okhttp3.Dns;

/**
 * Each call is built on one of two shared clients: one pins certificates, the other does
 * not.
 */
public class UploadCallFactory implements Call.CallFactory<HttpRequest, HttpResponseBody> {

    private final Object pinnedLock = new Object();
    private final Object plainLock = new Object();

    /**
     * These are static, so each client is built once per process from the arguments of the first
     * create call that reaches it. Later pins and dns arguments do not change it.
     */
    private static volatile OkHttpClient pinnedClient;
    private static volatile OkHttpClient plainClient;

    /**
     * Supplies the base client; each shared client is built from its newBuilder with pinning or
     * dns added.
     */
    private ClientProvider<OkHttpClient> clientProvider;

    public UploadCallFactory(ClientProvider<OkHttpClient> factory) {
        this.clientProvider = factory;
    }

    @Override
    public Call<HttpResponseBody> create(HttpRequest request, Map<String, List<String>> pins, Dns dns, Map<String, String> attr) {
        // The unlocked check keeps later calls off the lock once the client exists; the second
        // check inside stops a thread that waited on the lock from building it again.
        if (pinnedClient == null){
            synchronized (pinnedLock){
                if (pinnedClient == null){
                    CertificatePinner.Builder pinnerBuilder = new CertificatePinner.Builder();
                    for (Map.Entry<String, List<String>> entry : pins.entrySet()) {
                        String host = entry.getKey();
                        for (String value : entry.getValue()) {
                            pinnerBuilder.add(host, value);
                        }
                    }
                    if (dns == null){
                        dns = Dns.SYSTEM;
                    }
                    pinnedClient = clientProvider.get().newBuilder()
                            .certificatePinner(pinnerBuilder.build())
                            .dns(dns).build();
                }
            }
        }
        // attr is passed on to the caller, where its speedLimit entry can switch the upload to a
        // throttled body.
        return new HttpUploadCaller(pinnedClient,request,attr);
    }

    @Override
    public Call<HttpResponseBody> create(HttpRequest request, Dns dns, Map<String, String> attr) {
        if (plainClient == null){
            synchronized (plainLock){
                if (plainClient == null){
                    if (dns == null){
                        dns = Dns.SYSTEM;
                    }
                    plainClient = clientProvider.get().newBuilder()
                            .dns(dns).build();
                }
            }
        }
        return new HttpUploadCaller(plainClient,request,attr);
    }
}
