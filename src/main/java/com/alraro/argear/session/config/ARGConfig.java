/*
 * Holds the API URL and the API, secret and auth keys a session is built from, as public fields
 * set by the constructor.
 */
package com.alraro.argear.session.config;

public class ARGConfig {

    public String apiUrl;
    public String apiKey;
    public String secretKey;
    public String authKey;

    public ARGConfig(String apiUrl, String apiKey, String secretKey, String authKey) {
        this.apiUrl = apiUrl;
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.authKey = authKey;
    }
}
