package com.alraro.argear;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.Matrix;

import com.alraro.argear.sdk.ARGearSDK;
import com.alraro.argear.sdk.AuthStorage;
import com.alraro.argear.session.ARGSession;
import com.alraro.argear.session.config.ARGCameraConfig;
import com.alraro.argear.session.config.ARGConfig;
import com.alraro.argear.session.config.ARGInferenceConfig;
import com.alraro.stubs.licence.LicenceServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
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

    /**
     * One licence server serves every test in the process. It is created lazily, and the method is
     * synchronized so two first callers cannot start two servers.
     */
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
        // Camera 0 is front-facing with orientation 270, the values cameraConfigReachesTracker
        // expects to reach the tracker.
        ShadowCamera.addCameraInfo(0, front);
        // The last argument is a licence key the server does not accept, so sessions start
        // unlicensed unless a test calls storeValidLicence.
        ARGConfig config = new ARGConfig(licenceServer().url(), API_KEY, SECRET_KEY, "no-licence-key");
        ARGSession session = new ARGSession(context(), config, features);
        // the engine's start empties the items folder in the background
        File bundle = new File(context().getFilesDir(), "items/bundle");
        // Waits at most 200 * 10 ms = 2 s and then carries on without asserting, even if the
        // folder still exists.
        for (int i = 0; i < 200 && bundle.exists(); i++) {
            sleep(10);
        }
        return session;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the main looper until done says so, for at most five seconds.
     */
    public static void awaitMain(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Callbacks posted to the main looper run only when Robolectric idles it, so each turn
            // idles it before checking again.
            ShadowLooper.idleMainLooper();
            sleep(10);
        }
        assertTrue(done.getAsBoolean());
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
     * 68 landmarks (x, y in 0..1 of a 640x480 preview) of a level face looking ahead: each eye's
     * opening, the jaw's and the mouth corners' lift, from 0 (closed, neutral) to 1.
     */
    public static float[] face(float rightEyeOpen, float leftEyeOpen, float jaw, float smile) {
        float[][] p = new float[68][];
        for (int i = 0; i < 68; i++) {
            // Every landmark not set below collapses to (320, 300).
            p[i] = new float[]{320, 300};
        }
        for (int side = 0; side < 2; side++) {
            int first = side == 0 ? 36 : 42;
            float cx = side == 0 ? 280 : 360;
            // The half-height runs from 1 to 6 pixels, so a closed eye still keeps a 2-pixel
            // opening. Fully open, the lids sit at 194 and 206.
            float h = 1 + 5 * (side == 0 ? rightEyeOpen : leftEyeOpen);
            p[first] = new float[]{cx - 20, 200};
            p[first + 1] = new float[]{cx - 7, 200 - h};
            p[first + 2] = new float[]{cx + 7, 200 - h};
            p[first + 3] = new float[]{cx + 20, 200};
            p[first + 4] = new float[]{cx + 7, 200 + h};
            p[first + 5] = new float[]{cx - 7, 200 + h};
        }
        p[30] = new float[]{320, 242};
        // Smile 1 lifts both mouth corners 12 pixels, from y 290 to 278.
        p[48] = new float[]{290, 290 - 12 * smile};
        p[54] = new float[]{350, 290 - 12 * smile};
        // Jaw 1 moves these two points to 270 and 310, 40 pixels apart.
        p[62] = new float[]{320, 290 - 20 * jaw};
        p[66] = new float[]{320, 290 + 20 * jaw};
        float[] lm = new float[136];
        for (int i = 0; i < 68; i++) {
            // Dividing by the preview size gives coordinates in 0..1.
            lm[i * 2] = p[i][0] / 640f;
            lm[i * 2 + 1] = p[i][1] / 480f;
        }
        return lm;
    }

    /**
     * A face mesh whose vertices project, through identity matrices onto a 720x1280 view of the
     * 640x480 preview, to the given 68 landmarks.
     */
    public static FloatBuffer mesh(float[] landmarks) {
        int[] indices = ReflectionHelpers.getStaticField(ARGearSDK.class, "LANDMARK_INDICES");
        // Holds 468 vertices of x, y, z. Only the 68 indexed vertices are set; the rest stay 0.
        FloatBuffer mesh = FloatBuffer.allocate(468 * 3);
        for (int i = 0; i < 68; i++) {
            // x = (720 * (ndc + 1) / 2 + 120) / 960, y = (1 - ndc) / 2
            mesh.put(indices[i] * 3, (landmarks[i * 2] * 960 - 120) / 720 * 2 - 1);
            // NDC y points up, so image y 0 (the top) maps to 1.
            mesh.put(indices[i] * 3 + 1, 1 - 2 * landmarks[i * 2 + 1]);
        }
        return mesh;
    }

    public static float[] identity() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    /**
     * Ends the previous test's engine and clears the state that lives as long as the process.
     */
    public static void resetSdk() {
        ARGearSDK sdk = ARGearSDK.getInstance();
        // The singleton outlives each test. The engine is ended first, then its flags are reset by
        // name so that the next start runs the full setup again.
        sdk.destroyEngine();
        ReflectionHelpers.setField(sdk, "initialized", false);
        ReflectionHelpers.setField(sdk, "authenticated", false);
        ReflectionHelpers.setField(sdk, "authValid", true);
    }
}
