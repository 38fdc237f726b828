/*
 * Builds and caches two OkHttp clients, one for API calls and one for web pages, which share one
 * cookie jar and an optional certificate pinner. Each client is built on its first get call and
 * then reused, so an interceptor passed to addInterceptor reaches a client only if it is added
 * before that call. The API client adds user agent, app name, etag, token and device headers to
 * each request. The web client adds only the user agent and, in debug mode, the staging header.
 */
package com.melnodex.tuanzhang.network;

import com.melnodex.api.UserProtocolHelper;
import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.network.cookie.OkHttpCookieJar;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.network.interceptor.SecureTagInterceptor;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.basekit.util.TimeUtil;
import com.valdanor.pinduoduo.secure.SecureNative;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiHttpClients {

    private static OkHttpClient appClient;
    private static OkHttpClient h5Client;
    /**
     * Extra interceptors shared by both clients. The copy-on-write list lets one thread register
     * interceptors while a builder iterates them on another thread, without a
     * ConcurrentModificationException.
     */
    private static final List<Interceptor> interceptors = new CopyOnWriteArrayList<>();

    public static void addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
    }

    public synchronized static OkHttpClient getAppClient() {
        if (appClient == null) {
            // The interceptor order is fixed here: the header interceptor runs first, then
            // SecureTagInterceptor, then the registered ones. The later interceptors therefore see
            // requests that already carry the app headers.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .addInterceptor((Interceptor.Chain chain) -> addAppHeaders(chain));
            builder.addInterceptor(new SecureTagInterceptor());
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
            // Pinning is on unless the app turns it off or the flow-control flag, which defaults
            // to false, says to skip it. Both are read only once, when the client is built.
            if (!PddApp.getInstance().isCertPinningDisabled() && !AbTestManager.getInstance().isFlowControl("http.skip_cert_trust", false)) {
                builder.certificatePinner(CertPinnerProvider.buildPinner());
            }
            builder.cookieJar(OkHttpCookieJar.getInstance());
            appClient = builder.build();
        }
        return appClient;
    }

    private static Response addAppHeaders(Interceptor.Chain chain) throws IOException {
        String etag = PddApp.getInstance().getEtag();
        Request request = chain.request();
        String anti = null;
        if (UserProtocolHelper.isUserAgreed()) {
            anti = SecureNative.getDeviceInfo(BaseKit.context, TimeUtil.currentServerTime());
        }
        // The user agent is escaped because OkHttp rejects header values that contain characters
        // outside printable ASCII.
        String userAgent = escapeNonAscii(PddApp.getInstance().getUserAgent());
        // header() replaces any value the caller already set under the same name, so these values
        // take its place.
        Request.Builder reqBuilder = request.newBuilder()
                .header("User-Agent", userAgent)
                .header("p-appname", "ddjb");
        // OkHttp rejects a null header value, so a value that is not there yet (no etag, no
        // token, no consent) leaves its header out.
        putHeader(reqBuilder, "etag", etag);
        putHeader(reqBuilder, "AccessToken", PddApp.getInstance().getAccessToken());
        putHeader(reqBuilder, "anti_content", anti);
        putHeader(reqBuilder, "anti-token", anti);
        if (HostConfig.isDebugMode()) {
            reqBuilder.header("X-Canary-Staging", "Staging");
        }
        return chain.proceed(reqBuilder.build());
    }


    public static OkHttpClient getH5Client() {
        if (h5Client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
            if (!PddApp.getInstance().isCertPinningDisabled() && !AbTestManager.getInstance().isFlowControl("http.skip_cert_trust_h5", false)) {
                builder.certificatePinner(CertPinnerProvider.buildPinner());
            }
            // Unlike in the API client, this header interceptor is added after the registered
            // ones, so those interceptors see each request before its User-Agent is set.
            builder.addInterceptor((Interceptor.Chain chain) -> addH5Headers(chain));
            builder.cookieJar(OkHttpCookieJar.getInstance());
            h5Client = builder.build();
        }
        return h5Client;
    }

    private static Response addH5Headers(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String userAgent = escapeNonAscii(PddApp.getInstance().getUserAgent());
        Request.Builder reqBuilder = request.newBuilder()
                .header("User-Agent", userAgent);

        if (HostConfig.isDebugMode()) {
            reqBuilder.header("X-Canary-Staging", "Staging");
        }
        return chain.proceed(reqBuilder.build());
    }

    private static void putHeader(Request.Builder builder, String name, String value) {
        if (value != null) {
            builder.header(name, value);
        }
    }

    /**
     * 特殊字符编unicode
     */
    private static String escapeNonAscii(String str) {
        StringBuilder retStr = new StringBuilder(str.length());
        for (int i = 0, len = str.length(); i < len; i++) {
            char ch = str.charAt(i);
            if ((ch > 0x1F && ch < 0x7F)) {  // printable ASCII is kept as is
                retStr.append(ch);
            } else {
                retStr.append(String.format("\\u%04x", (int) ch));
            }
        }
        return retStr.toString();
    }
}
