/*
 * Adds headers from SecureNative to OkHttp requests whose host matches the configured API host,
 * and passes all other requests through unchanged. intercept filters with isApiRequest.
 * addSecureHeaders then gathers the POST body bytes, a form-body flag and the app token.
 * buildSecureHeaders hands these, with the version name, the current time in milliseconds, the URL
 * path and the query bytes, to SecureNative.submitBytes along with an empty map. Each entry left
 * in that map is set on a rebuilt copy of the request.
 */
package com.melnodex.tuanzhang.network.interceptor

import android.net.Uri
import android.text.TextUtils
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.network.AppVersion
import com.melnodex.tuanzhang.network.host.HostConfig
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.secure.SecureNative
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.FormBody
import okio.Buffer
import java.io.IOException

/**
 * 安全标签(secureTag)拦截器：为 API 域名下的请求添加安全头
 * 只需要保证在原始Request.url.path未修改之前执行，其他无要求
 */
class SecureTagInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var request: Request = chain.request()
        val url = request.url().toString()
        // Only URLs whose host is the configured API domain get secure headers; the test
        // compares the parsed host of the URL.
        if (!isApiRequest(url)) {
            return chain.proceed(request)
        }
        val builder = request.newBuilder()

        addSecureHeaders(builder, request)

        request = builder.build()
        return chain.proceed(request)
    }

    private fun addSecureHeaders(builder: Request.Builder, request: Request) {
        var requestBody: ByteArray? = null
        // Only a POST with a body has its bytes copied out through a Buffer; for GET and any other
        // method requestBody stays null.
        if (request.body() != null && request.method().equals("POST", ignoreCase = true)) {
            val buffer = Buffer()
            request.body()!!.writeTo(buffer)
            requestBody = buffer.readByteArray()
        }
        // True only when the body is a FormBody.
        val isFormBody = request.body() is FormBody
        val pddApp = PddApp.get()
        val token = pddApp.token
        buildSecureHeaders(
            request.url().toString(),
            requestBody,
            token,
            isFormBody
        )?.forEach { (key, value) ->
            Logger2.info("SecureTagInterceptor", "addHeader key=$key ")
            // header() replaces any existing value under the same name instead of adding a second
            // one.
            builder.header(key, value)
        }
    }

    private fun buildSecureHeaders(
        url: String,
        requestBody: ByteArray?,
        token: String,
        isFormBody: Boolean
    ): Map<String, String>? {
        // Null is returned only for an empty URL; addSecureHeaders then adds nothing through its
        // safe call.
        if (TextUtils.isEmpty(url)) {
            return null
        }
        val headers = LinkedHashMap<String, String>()
        try {
            val uri = Uri.parse(url)
            if (uri != null) {
                SecureNative.submitBytes(
                    token,
                    AppVersion.versionName,
                    System.currentTimeMillis()
                        .toString(),
                    uri.path,
                    uri.query?.toByteArray(),
                    requestBody,
                    isFormBody,
                    headers
                )
            } else {
                Logger2.warn("SecureTagInterceptor", "uri is null. url:%s", uri)
            }
        } catch (e: Throwable) {
            // Any Throwable is only logged, so the request still proceeds with whatever the map
            // held at that point, possibly nothing.
            Logger2.info("SecureTagInterceptor", e)
        }
        return headers
    }

    companion object {
        fun isApiRequest(url: String): Boolean {
            // A missing host on either side yields false. Matching ignores case, so
            // "API.Example.com" and "api.example.com" are treated as equal.
            val apiDomain = Uri.parse(HostConfig.getInstance().apiHost).host ?: return false
            val host = Uri.parse(url).host ?: return false
            return host.equals(apiDomain, ignoreCase = true)
        }
    }

}
