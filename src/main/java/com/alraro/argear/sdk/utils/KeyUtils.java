/*
 * Derives a key as the HMAC-SHA256 of a UTF-8 message under a UTF-8 secret, written as 64
 * lower-case hex digits.
 */
package com.alraro.argear.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KeyUtils {

    /**
     * HMAC-SHA256 of message under secret, as lower-case hex.
     */
    public static String generateKey(String secret, String message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
            // %02x formats a negative byte as its unsigned value, so -1 gives "ff" and 10 gives
            // "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
