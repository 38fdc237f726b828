/*
 * Sends each request as a JSON POST through the shared app OkHttp client, using the request key as
 * the body and the request body as the OkHttp tag. Outcomes go to the request's own callback: a
 * failure as the exception text with code -1, and any HTTP response as its body text with code 0.
 * Both paths are skipped when no callback is set.
 */
package com.melnodex.tuanzhang.face_anti_spoofing;

import com.melnodex.tuanzhang.network.ApiHttpClients;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.network.Request;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.network.Sender;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

public class FaceNetworkClient implements Sender {
    @Override
    public void send(final Request request) {
        Logger2.info("DDTZ.FaceNetworkService", "execute url:%s", request.getUrl());
        Logger2.info("DDTZ.FaceNetworkService", "request body :%s", request.getKey());

        RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), request.getKey());
        okhttp3.Request aRequest = new okhttp3.Request.Builder()
                .tag(request.getBody())
                .url(request.getUrl())
                .post(body)
                .build();
        // enqueue returns at once; both callbacks run later on OkHttp's threads, not on the
        // caller's thread.
        ApiHttpClients.getAppClient().newCall(aRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger2.error("DDTZ.FaceNetworkService", "onFailure: " + e);
                if (request.getCallback() == null) return;
                try {
                    // A JSONException raised by the callback is caught and dropped.
                    request.getCallback().onResponse(e.toString(), -1);
                } catch (JSONException ignored) {

                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads and closes the body, so it can be read only once here.
                String resp = response.body().string();
                Logger2.info("DDTZ.FaceNetworkService", "onResponse.body %s", resp);
                if (request.getCallback() == null) return;
                try {
                    request.getCallback().onResponse(resp, 0);
                } catch (JSONException ignored) {

                }
            }
        });
    }
}
