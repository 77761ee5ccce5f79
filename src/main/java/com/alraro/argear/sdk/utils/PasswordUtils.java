package com.alraro.argear.sdk.utils;

public class PasswordUtils {

    /**
     * The archive password is the key text itself.
     */
    public static char[] toPassword(String key) {
        // Each call returns a fresh array the caller may clear.
        return key.toCharArray();
    }
}
