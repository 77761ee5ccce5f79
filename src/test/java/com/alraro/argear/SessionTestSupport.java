package com.alraro.argear;

import android.content.Context;
import android.hardware.Camera;

import com.alraro.argear.sdk.ARGearSDK;
import com.alraro.argear.sdk.AuthStorage;
import com.alraro.argear.session.ARGSession;
import com.alraro.argear.session.config.ARGCameraConfig;
import com.alraro.argear.session.config.ARGConfig;
import com.alraro.argear.session.config.ARGInferenceConfig;
import com.alraro.stubs.licence.LicenceServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

/**
 * Starts sessions as a camera app does, against the licence-server stand-in, on a device with a
 * front camera. The SDK is a process-wide singleton, so each test begins from a fresh one.
 */
public class SessionTestSupport {

    public static final String API_KEY = "test-api-key";
    public static final String SECRET_KEY = "test-secret-key";

    private static LicenceServer server;

    public static synchronized LicenceServer licenceServer() throws IOException {
        if (server == null) {
            server = new LicenceServer();
        }
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static ARGSession startSession(Set<ARGInferenceConfig.Feature> features) throws IOException {
        resetSdk();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        ARGConfig config = new ARGConfig(licenceServer().url(), API_KEY, SECRET_KEY, "no-licence-key");
        return new ARGSession(context(), config, features);
    }

    public static ARGSession startRunningSession(ARGInferenceConfig.Feature... features) throws IOException {
        ARGSession session = startSession(features.length == 0
                ? EnumSet.noneOf(ARGInferenceConfig.Feature.class) : EnumSet.of(features[0], features));
        session.setCameraConfig(new ARGCameraConfig(640, 480, true, 270, 60f, 45f, 30f));
        session.resume();
        return session;
    }

    /**
     * Stores a licence record as a successful registration would: no expiry, this app's package.
     */
    public static void storeValidLicence() {
        AuthStorage.from(context()).saveInfo("{\"type\":\"*\",\"name\":\"" + context().getPackageName() + "\"}");
    }

    /**
     * Ends the previous test's engine and clears the state that lives as long as the process.
     */
    public static void resetSdk() {
        ARGearSDK sdk = ARGearSDK.getInstance();
        sdk.destroyEngine();
        ReflectionHelpers.setField(sdk, "initialized", false);
        ReflectionHelpers.setField(sdk, "authenticated", false);
        ReflectionHelpers.setField(sdk, "authValid", true);
    }
}
