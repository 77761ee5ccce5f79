package com.alraro.argear.sdk.resource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The licence record: signing key, resource version, platform and extension, type (an
 * epoch-seconds deadline or "*") and the licensed package name.
 */
public class ResourceInfo {

    public String key;
    public String version;
    public String platform;
    public String extension;
    public String type;
    public String name;

    /**
     * Fields missing from the JSON stay null.
     */
    public void parse(String json, boolean cache) {
        // cache has no effect. Invalid JSON prints the trace and leaves every field as it was,
        // earlier values included.
        try {
            JSONObject object = new JSONObject(json);
            key = object.optString("key", null);
            version = object.optString("version", null);
            platform = object.optString("platform", null);
            extension = object.optString("extension", null);
            type = object.optString("type", null);
            name = object.optString("name", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
