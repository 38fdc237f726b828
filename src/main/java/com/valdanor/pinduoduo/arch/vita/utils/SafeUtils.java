/*
 * Wraps Gson conversion and AES-CBC encryption so that failures come back as an empty string or
 * null instead of exceptions. JSON failures go to the VitaContext error reporter, while cipher
 * failures are only printed. The encrypted array carries its IV in its first 16 bytes, so the two
 * AES methods need only share the key.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import com.google.gson.Gson;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SafeUtils {
    private static final String TAG = "Vita.SafeUtils";

    /**
     * Returns an empty string, not null, when Gson throws; any Throwable, Errors included, is
     * reported and swallowed.
     */
    public static String toJson(Gson gson, Object object) {
        String json = "";
        try {
            json = gson.toJson(object);
        } catch (Throwable throwable) {
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
        }
        return json;
    }

    /**
     * Yields null both on a parse failure and when Gson itself returns null, so callers cannot
     * tell these apart.
     */
    public static <T> T fromJson(Gson gson, String s, Class<T> cls) {
        T bean = null;
        try {
            bean = gson.fromJson(s, cls);
        } catch (Throwable throwable) {
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
        }
        return bean;
    }

    /**
     * Takes a Type so generic targets keep their type arguments; the result is cast to T
     * unchecked.
     */
    public static <T> T fromJson(Gson gson, String s, Type type) {
        T bean = null;
        try {
            bean = gson.fromJson(s, type);
        } catch (Throwable throwable) {
            VitaContext.getErrorReporter().onCaughtThrowable(throwable);
        }
        return bean;
    }

    private static final String AES_KEY = "AES";
    private static final String CIPHER_MODE = "AES/CBC/PKCS5Padding";

    /**
     * The loop stops at the first read that returns zero or -1, and neither stream is closed here.
     */
    private static void copy(InputStream is, OutputStream os, int blockSize) throws IOException {
        byte[] buffer = new byte[blockSize];
        int len = -1;
        while ((len = is.read(buffer)) > 0) {
            os.write(buffer, 0, len);
        }
    }

    public static byte[] aesEncrypt(String strKey, byte[] key) {
        if (strKey == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            // Only the first 16 bytes of the key are used, giving AES-128; a null key throws
            // inside the try and ends as null.
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), AES_KEY);
            // A fresh random IV for each call; it goes in front of the ciphertext for aesDecrypt.
            byte[] ivBytes = new byte[16];
            new SecureRandom().nextBytes(ivBytes);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
            // getBytes uses the platform charset, and PKCS5 padding rounds up to whole blocks: a
            // 5-byte string gives 16 bytes of ciphertext, and 32 bytes with the IV.
            byte[] encrypted = cipher.doFinal(strKey.getBytes());
            byte[] withIv = Arrays.copyOf(ivBytes, ivBytes.length + encrypted.length);
            System.arraycopy(encrypted, 0, withIv, ivBytes.length, encrypted.length);
            return withIv;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] aesDecrypt(byte[] encrypted, byte[] key) {
        if (encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOfRange(key, 0, 16), AES_KEY);
            // Input shorter than 16 bytes, or a wrong key failing the padding check, throws and
            // returns null.
            IvParameterSpec iv = new IvParameterSpec(encrypted, 0, 16);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
            return cipher.doFinal(encrypted, 16, encrypted.length - 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
