/*
 * Repeats a failed request up to the retry count in its QuickcallOptions, zero when absent,
 * recording each attempt on the call's HeraModel. Every attempt adds a detail with its index, and
 * a failed attempt writes its error message into the current detail. When retries run out it
 * throws the first IOException, with later failures attached as suppressed.
 */
package com.valdanor.pinduoduo.arch.quickcall.b.a;

import android.os.Build;
import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.b.HeraModelUtil;
import com.valdanor.pinduoduo.net_base.hera.model.HeraModel;
import com.valdanor.pinduoduo.net_base.hera.model.QuickcallOptions;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request(); // 原生请求
        QuickcallOptions quickcallOptions = request.tag(QuickcallOptions.class);
        final HeraModel heraModel = HeraModelUtil.getHeraModel(chain.call());
        int retryCnt = quickcallOptions != null ? quickcallOptions.getRetryCnt() : 0;
        if (heraModel != null) {
            heraModel.retryCount = retryCnt;
        }
        // Index of the current attempt, starting at 0, while retryCnt counts down the retries
        // still allowed.
        int retciy = 0;
        IOException ex = null;
        // Set once before the loop, so the start time spans every attempt.
        recordStartTime(heraModel);
        while (true) {
            try {
                if (heraModel != null && heraModel.retryDetails != null) {
                    if (retciy == 0) {
                        // Details left from an earlier pass are dropped only on the first attempt,
                        // so later attempts add to the same list.
                        heraModel.retryDetails.clear();
                    }
                    HeraModel.HeraModelDetail tryHeraModelDetail = new HeraModel.HeraModelDetail(heraModel.traceId,
                            retciy);
                    heraModel.retryIndex = retciy;
                    heraModel.retryDetails.add(tryHeraModelDetail);
                    Logger2.info("RetryInterceptor", "addRetryDetailModel retryIndex:%d traceId:%s",
                            retciy, heraModel.traceId);
                }
                return chain.proceed(request);
            } catch (IOException e) {
                if (ex == null) {
                    ex = e;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ex.addSuppressed(e);
                }
                HeraModel.HeraModelDetail detail = HeraModelUtil.getHeraModelDetail(chain.call()); // 仅记录失败的
                if (detail != null) {
                    detail.errorMessage = e != null ? e.getMessage() : "";
                }
                Logger2.error("RetryInterceptor", "retrycnt:%d", retryCnt);
                // A one-shot body can't be written twice, so it is never retried. Example:
                // retryCnt 2 allows attempts 0, 1 and 2; if all fail, the first exception is
                // thrown with two suppressed.
                if (retryCnt <= 0 || request.body() != null && request.body().isOneShot()) {
                    throw ex;
                }
                retryCnt--;
                retciy++;
            }
        }
    }

    private static void recordStartTime(HeraModel heraModel) {
        if (heraModel != null) {
            heraModel.startTime = SystemClock.elapsedRealtime();
        }
    }

}
