package com.valdanor.pinduoduo.face_anti_spoofing_manager.storage;

import java.security.SecureRandom;

/**
 * Random keys and nonces for the encrypted face requests.
 */
public class RandomUtil {
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String randomString(int length) {
        return random(LETTERS, length);
    }

    public static String randomNumber(int length) {
        return random("0123456789", length);
    }

    private static String random(String chars, int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return builder.toString();
    }
}
