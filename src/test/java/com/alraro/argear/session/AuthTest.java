/*
 * Robolectric tests of how the SDK handles authentication: refused device registration, the
 * licence check on a stored record, signed content URLs, and the event log it stores. Each test
 * starts a session through SessionTestSupport, which also runs the local licence server whose
 * received requests the tests read. The helpers write a licence record straight into AuthStorage
 * and time it on Robolectric's clock, so expiry cases need no real waiting. Asynchronous results
 * are polled on the main looper with awaitMain.
 */
package com.alraro.argear.session;

import static org.junit.Assert.*;

import com.alraro.argear.SessionTestSupport;
import com.alraro.argear.exceptions.NetworkException;
import com.alraro.argear.sdk.ARGearSDK;
import com.alraro.argear.sdk.AuthStorage;
import com.alraro.argear.sdk.auth.AuthClient;
import com.alraro.argear.session.config.ARGInferenceConfig.Feature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    static AuthStorage storage() {
        return AuthStorage.from(SessionTestSupport.context());
    }

    /**
     * The JSON is built by string concatenation, so the arguments must not contain quotes or
     * backslashes. As the tests below use it, type holds an expiry in epoch seconds or "*", name
     * holds a package name and key holds a token query string.
     */
    static void storeRecord(String type, String name, String key) {
        storage().saveInfo("{\"type\":\"" + type + "\",\"name\":\"" + name + "\",\"key\":\"" + key
                + "\",\"version\":\"v2\",\"platform\":\"android\",\"extension\":\"zip\"}");
    }

    /**
     * On the SDK's clock, which is Robolectric's.
     */
    static long nowSeconds(long offsetSeconds) {
        return ShadowSystem.currentTimeMillis() / 1000 + offsetSeconds;
    }

    /**
     * The reference ends up holding either the URL String from onSuccess or the Throwable from
     * onError. Callers tell the two apart with instanceof.
     */
    static AtomicReference<Object> signedUrl() {
        AtomicReference<Object> result = new AtomicReference<>();
        ARGearSDK.getInstance().getSignedUrl("https://cdn/items", "sticker", "zip", new ARGAuth.Callback() {
            @Override public void onSuccess(String url) { result.set(url); }
            @Override public void onError(Throwable throwable) { result.set(throwable); }
        });
        SessionTestSupport.awaitMain(() -> result.get() != null);
        return result;
    }

    @Test
    public void deviceRegistrationIsRefused() throws Exception {
        SessionTestSupport.startSession(null);
        String deviceId = ARGearSDK.getInstance().getDeviceId();
        assertFalse(deviceId.isEmpty());
        assertEquals(deviceId, storage().getDeviceId());
        assertEquals(SessionTestSupport.licenceServer().url() + "/auth", AuthClient.getAuthUrl());
        // The request is matched as one exact string, so the body's key order matters. Android's
        // JSONObject keeps insertion order, so device_id must be put before sdk_version.
        String expected = "POST /auth " + SessionTestSupport.API_KEY + " "
                + new JSONObject().put("device_id", deviceId).put("sdk_version", "0.1.0");
        List<String> requests = SessionTestSupport.licenceServer().requests;
        SessionTestSupport.awaitMain(() -> requests.contains(expected));

        AtomicReference<Throwable> error = new AtomicReference<>();
        // The server refuses the registration, so it surfaces as a NetworkException, and the
        // device id kept from session start stays unchanged.
        ARGearSDK.getInstance().registerDevice(new ARGearSDK.InitCallback() {
            @Override public void onSuccess() { }
            @Override public void onError(Throwable throwable) { error.set(throwable); }
        });
        SessionTestSupport.awaitMain(() -> error.get() != null);
        assertTrue(error.get() instanceof NetworkException);
        assertEquals(deviceId, ARGearSDK.getInstance().getDeviceId());
    }

    @Test
    public void licenceCheckRefusesWithoutValidRecord() throws Exception {
        ARGSession session = SessionTestSupport.startRunningSession(Feature.FACE_TRACKING);
        // Without a stored record, the licence check fails: tracking gives no faces and the SDK
        // logs the refusal. Once a valid licence is stored, faces come back on the same session.
        assertNull(session.drawFrame(null, 720, 1280).getFaces());
        assertFalse(ARGearSDK.getInstance().verifyAuth());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Invalid Authentication!!!")));

        SessionTestSupport.storeValidLicence();
        assertTrue(ARGearSDK.getInstance().verifyAuth());
        assertNotNull(session.drawFrame(null, 720, 1280).getFaces());
    }

    @Test
    public void licenceRulesExpiryAndPackage() throws Exception {
        SessionTestSupport.startSession(null);
        String app = SessionTestSupport.context().getPackageName();
        // An expiry one hour ahead with this app's package passes, one 60 seconds in the past
        // fails, and "*" with a foreign package name also fails.
        storeRecord(String.valueOf(nowSeconds(3600)), app, "");
        assertTrue(ARGearSDK.getInstance().verifyAuth());
        storeRecord(String.valueOf(nowSeconds(-60)), app, "");
        assertFalse(ARGearSDK.getInstance().verifyAuth());
        storeRecord("*", "com.other.app", "");
        assertFalse(ARGearSDK.getInstance().verifyAuth());
    }

    @Test
    public void signedUrlFromStoredToken() throws Exception {
        SessionTestSupport.startSession(null);
        String key = "token=" + nowSeconds(600);
        storeRecord("*", "app", key);
        String deviceId = ARGearSDK.getInstance().getDeviceId();
        assertEquals("https://cdn/items?" + key + "&v2&android&zip&api_key=" + SessionTestSupport.API_KEY
                + "&device_id=" + deviceId + "&data_name=sticker&data_type=zip", signedUrl().get());

        // Clearing the stored record makes getSignedUrl report a NetworkException instead of a
        // URL.
        storage().saveInfo(null);
        assertTrue(signedUrl().get() instanceof NetworkException);
    }

    @Test
    public void signedUrlTokenGrace() throws Exception {
        SessionTestSupport.startSession(null);
        // A token that expired 60 seconds ago is still accepted, but one 180 seconds old is not,
        // so any grace period lies between those two ages.
        storeRecord("*", "app", "token=" + nowSeconds(-60));
        assertTrue(signedUrl().get() instanceof String);
        storeRecord("*", "app", "token=" + nowSeconds(-180));
        assertTrue(signedUrl().get() instanceof NetworkException);
    }

    @Test
    public void eventsLandInTheStoredLog() throws Exception {
        ARGSession session = SessionTestSupport.startRunningSession();
        ARGearSDK sdk = ARGearSDK.getInstance();
        String archive = com.alraro.argear.ContentsTest.archive("cat.zip", "item.json", "{}");
        sdk.applyItem(archive, "cat", null);
        sdk.applyFilter(archive, "warm", null);
        // Events are stored asynchronously, so the test waits for the last selection to land
        // before dispatching Recording.
        SessionTestSupport.awaitMain(() -> storage().getStoredArray().toString().contains("warm"));
        session.dispatchEvent(ARGSession.Event.Recording);
        session.destroy();

        JSONArray events = storage().getStoredArray();
        StringBuilder kinds = new StringBuilder();
        for (int i = 0; i < events.length(); i++) {
            kinds.append(events.getJSONObject(i).getString("event")).append(' ')
                    .append(events.getJSONObject(i).getString("item")).append(',');
        }
        // open_app comes from session start, the two selections come from applyItem and
        // applyFilter, Recording adds one item_saved for each of the item and the filter, and
        // destroy adds close_app. Events without an item have an empty item field.
        assertEquals("open_app ,item_selection cat,item_selection warm,item_saved cat,item_saved warm,close_app ,",
                kinds.toString());
        // Index 3 is item_saved for cat, and it is checked for the common fields every event
        // carries.
        JSONObject saved = events.getJSONObject(3);
        assertEquals(sdk.getDeviceId(), saved.getString("device_id"));
        assertEquals("0.1.0", saved.getString("sdk_version"));
        assertTrue(saved.getLong("time") > 0);
    }
}
