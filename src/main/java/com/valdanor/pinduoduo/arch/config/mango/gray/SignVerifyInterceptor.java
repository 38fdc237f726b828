/*
 * OkHttp interceptor that checks a downloaded config bundle before passing it on. A successful
 * response has its whole body read into memory. The signature in the "x-cos-meta-config-ms" header
 * is then checked as SHA256withRSA against a public key embedded here, and the response is rebuilt
 * around the same bytes because reading consumed the original body. A failed check throws
 * ConfigException with SignVerifyFailure, whose failure action tells the caller how to react.
 */
package com.valdanor.pinduoduo.arch.config.mango.gray;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigException;
import com.valdanor.pinduoduo.arch.config.mango.error.FailureResult;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SignVerifyInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (!response.isSuccessful()) {
            return response;
        }

        ResponseBody body = response.body();
        // bytes() buffers the entire body and consumes it, which is why the response must be
        // rebuilt below.
        byte[] bundleData = body.bytes();
        verifySign(Pair.create(response, bundleData));
        return ConfigUtils.rebuildResponse(response, bundleData);
    }

    public static void verifySign(Pair<Response, byte[]> pair) throws ConfigException {
        Response resp = pair.first;
        byte[] bundleData = pair.second;
        String sign = resp.header("x-cos-meta-config-ms");
        if (TextUtils.isEmpty(sign)) {
            // A missing or empty header is reported with the SLEEP action, unlike a bad signature,
            // which uses NO_MORE.
            throw ConfigException.createFull(ConfigErrorCode.SignVerifyFailure, FailureResult.of(FailureResult.FailureAction.SLEEP), "empty x-cos-meta-config-ms");
        }

        // The third argument is a Base64 X.509 RSA public key. A signature that is not Base64, a
        // key that cannot be rebuilt and a signature mismatch all make verifySignature return
        // false, and so reach this throw.
        if (!ConfigUtils.verifySignature(bundleData, sign,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB")) {
            throw ConfigException.createFull(ConfigErrorCode.SignVerifyFailure, FailureResult.of(FailureResult.FailureAction.NO_MORE), "sign verify fails");
        }
    }
}
