/*
 * Wraps one private SharedPreferences file. Every getter reads it, and every setter commits with
 * apply, which updates memory at once and writes to disk in the background. from builds a new
 * wrapper on each call, but all wrappers read and write the same file.
 */
package com.alraro.argear.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SDK's persistent state in the app's SharedPreferences: the licence record, the device id,
 * the event log and stored numbers.
 */
public class AuthStorage {

    private static final String PREFS_NAME = "argear_auth";
    private static final String KEY_INFO = "auth_info";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_EVENTS = "events";
    private static final String KEY_INT = "int";

    private final SharedPreferences prefs;

    private AuthStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AuthStorage from(Context context) {
        return new AuthStorage(context);
    }

    /**
     * Null when no record is stored.
     */
    public String getStoredInfo() {
        // The default is null, so callers can tell "never saved" from an empty record.
        return prefs.getString(KEY_INFO, null);
    }

    public void saveInfo(String content) {
        prefs.edit().putString(KEY_INFO, content).apply();
    }

    /**
     * Empty when no id is stored.
     */
    public String getDeviceId() {
        // Returns "" rather than null when no id has been saved.
        return prefs.getString(KEY_DEVICE_ID, "");
    }

    public void setDeviceId(String deviceId) {
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    public JSONArray getStoredArray() {
        try {
            // A missing key parses as "[]". Text that fails to parse yields a new empty array, so
            // the next save replaces it.
            return new JSONArray(prefs.getString(KEY_EVENTS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void saveJsonArray(JSONArray array) {
        // Replaces the whole stored array; nothing is merged.
        prefs.edit().putString(KEY_EVENTS, array.toString()).apply();
    }

    public void saveInt(int value) {
        prefs.edit().putInt(KEY_INT, value).apply();
    }

    public void putInt(int index, int value) {
        // The key is "int" followed by the index: index 3 writes "int3", which is kept apart from
        // saveInt's plain "int".
        prefs.edit().putInt(KEY_INT + index, value).apply();
    }
}
