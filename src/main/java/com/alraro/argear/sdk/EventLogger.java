/*
 * The single shared instance appends to the SDK's stored event array. Each logEvent reads the
 * whole array through ARGearSDK, adds one record holding the event, item, device id, SDK version
 * and current time in milliseconds, and writes the whole array back.
 */
package com.alraro.argear.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Appends SDK events to the stored event log; nothing is uploaded.
 */
public class EventLogger {

    private static final EventLogger INSTANCE = new EventLogger();

    public static EventLogger getInstance() {
        return INSTANCE;
    }

    public void logEvent(String event, String item, String deviceId, String sdkVersion) {
        ARGearSDK sdk = ARGearSDK.getInstance();
        JSONArray events = sdk.getStoredJsonArray();
        try {
            JSONObject record = new JSONObject();
            record.put("event", event);
            record.put("item", item);
            record.put("device_id", deviceId);
            record.put("sdk_version", sdkVersion);
            record.put("time", System.currentTimeMillis());
            events.put(record);
        } catch (JSONException e) {
            e.printStackTrace();
            // If building the record fails, nothing is saved and the stored array stays as it was.
            return;
        }
        sdk.saveJsonArray(events);
    }
}
