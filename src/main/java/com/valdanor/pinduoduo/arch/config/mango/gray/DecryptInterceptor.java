/*
 * OkHttp interceptor that swaps a successful response's body for its decrypted bytes. The key
 * travels in the x-cos-meta-config-s header: decryptConfig base64-decodes it, decrypts that with
 * the embedded RSA key string, and uses the result as a raw key to decrypt the body.
 */
package com.valdanor.pinduoduo.arch.config.mango.gray;

import java.io.IOException;

import com.valdanor.pinduoduo.arch.config.mango.error.ConfigException;
import com.valdanor.pinduoduo.arch.config.mango.model.UpgradeEntity;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 做客户端解密
 * 密钥取自响应头 x-cos-meta-config-s (base64 + rsa)
 */
public class DecryptInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        ResponseBody newBody;
        Response originResp = chain.proceed(chain.request());
        // Failed responses pass through untouched and are never decrypted.
        if (!originResp.isSuccessful()) {
            return originResp;
        }

        byte[] decrypted;
        try {
            // bytes() reads the whole body into memory and consumes it, so a new body has to be
            // built below.
            decrypted = DecryptInterceptor.decryptConfig(originResp.body().bytes(),
                null, originResp.header("x-cos-meta-config-s"));

        } catch (ConfigException e) {
            // Decryption errors become IOException, so OkHttp callers see them as ordinary call
            // failures.
            throw new IOException(e.message);
        }

        if (decrypted == null) {
            throw new IOException("config decrypt failed");
        }
        newBody = ResponseBody.create(originResp.body().contentType(), decrypted);
        // 重新构造一个response
        return originResp.newBuilder()
                .body(newBody)
            .build();
    }

    /**
     * Returns null when the header does not base64-decode or the RSA step yields no key.
     */
    public static byte[] decryptConfig(byte[] body, UpgradeEntity upgradeEntity, String s) {
        byte[] aes = ConfigUtils.decodeBase64(s);
        if (aes != null) {
            byte[] rawKey = ConfigUtils.rsaDecrypt(aes, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB");
            if (rawKey != null) {
                return  ConfigUtils.decryptWithRawKey(body, rawKey);
            }
        }
        return null;
    }
}
