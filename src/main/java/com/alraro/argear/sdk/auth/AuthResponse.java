package com.alraro.argear.sdk.auth;

/**
 * Body of a successful registration answer; data holds the encrypted licence record.
 */
public class AuthResponse {
    /**
     * Gson fills it from the "data" field and ignores unknown fields.
     */
    public String data;
}
