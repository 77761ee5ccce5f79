/*
 * Each request runs on its own new thread named "AuthClient". It POSTs the JSON body with the key
 * in an x-api-key header and checks the status. On success it parses the body into AuthResponse
 * with Gson. Callbacks run on that background thread, so UI work must be posted back by the
 * caller.
 */
package com.alraro.argear.sdk.auth;

import com.alraro.argear.sdk.ARGearSDK;
import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Posts device registrations to the licence server, off the calling thread.
 */
public class AuthClient {

    private static final String AUTH_PATH = "/auth";

    public interface AuthCallback {
        void onResponse(AuthResponse response);
        void onError(int code, String message);
    }

    public static String getAuthUrl() {
        // The endpoint is the SDK's API base URL with "/auth" appended.
        return ARGearSDK.getInstance().getApiUrl() + AUTH_PATH;
    }

    /**
     * A 2xx answer's JSON body reaches onResponse; any other answer, or a failed connection
     * (code -1), reaches onError.
     */
    public static void request(final String url, final String apiKey, final String body, final AuthCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AuthResponse response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("x-api-key", apiKey);
                    // Closing the stream here finishes the body before the response is read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    // getResponseCode sends the request and waits for the status line.
                    int code = connection.getResponseCode();
                    if (code < 200 || code >= 300) {
                        callback.onError(code, connection.getResponseMessage());
                        return;
                    }
                    try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
                        // The "\A" delimiter makes next() return the whole body as one token. An
                        // empty body makes next() throw, which ends in onError with -1.
                        response = new Gson().fromJson(in.useDelimiter("\\A").next(), AuthResponse.class);
                    }
                } catch (Exception e) {
                    // -1 marks a connection, I/O or parsing failure, as opposed to an HTTP status.
                    callback.onError(-1, e.toString());
                    return;
                }
                // Called outside the try, so an exception thrown by onResponse is not reported
                // through onError.
                callback.onResponse(response);
            }
        }, "AuthClient").start();
    }
}
