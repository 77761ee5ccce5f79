/*
 * Plays the engine's part against ARGearSDK's static TFLite entry points: create, run and destroy,
 * each by key. Models are kept in the SDK's dlProcesses map, and the results, input shapes and
 * output texture are read back from ShadowARGearSDK. Each detector test first overwrites a model
 * file under .bundles with raw native-order floats that serve as that model's fixed outputs. It
 * then runs the model and checks how the raw outputs are decoded and normalised.
 */
package com.alraro.argear.sdk;

import static org.junit.Assert.*;

import com.alraro.argear.SessionTestSupport;
import com.alraro.argear.sdk.geometry.BodyPoseEstimator;
import com.alraro.argear.sdk.geometry.FaceDetector;
import com.alraro.argear.sdk.geometry.FaceTracker;
import com.alraro.argear.sdk.geometry.HandPalmDetector;
import com.alraro.argear.sdk.geometry.HandTracker;
import com.alraro.argear.sdk.geometry.InferenceModel;
import com.alraro.stubs.engine.ShadowARGearSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * The test plays the engine's part, calling the model callbacks as the engine does.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * A null feature set. Starting the session resets the SDK and copies the .bundles files that
     * model() later overwrites.
     */
    @Before
    public void startSession() throws Exception {
        SessionTestSupport.startSession(null);
    }

    /**
     * Maps each process key to its live model, so a test can check identity and removal.
     */
    static Map<String, InferenceModel> processes() {
        return ReflectionHelpers.getField(ARGearSDK.getInstance(), "dlProcesses");
    }

    /**
     * Writes the constant model: the output tensors' values in output order.
     */
    static void model(String fileName, float[]... outputs) throws Exception {
        // The buffer holds every output back to back, four bytes a float. For the face detector
        // that is 896 * 16 + 896 floats, which is 60928 bytes.
        int count = 0;
        for (float[] output : outputs) {
            count += output.length;
        }
        ByteBuffer bytes = ByteBuffer.allocate(count * 4).order(ByteOrder.nativeOrder());
        for (float[] output : outputs) {
            // asFloatBuffer views the bytes from the current position with a position of its own.
            // Advancing the byte buffer by hand keeps the next output from overwriting this one.
            bytes.asFloatBuffer().put(output);
            bytes.position(bytes.position() + output.length * 4);
        }
        // Overwrites the file copied at startup, so the model must be created after this call to
        // read it.
        File file = new File(SessionTestSupport.context().getFilesDir(), ".bundles/" + fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.array());
        }
    }

    /**
     * Creating is a no-op when the key already has a model. The results come from what the shadow
     * recorded for this key.
     */
    static float[][] run(String key) {
        ARGearSDK.CreateTFLiteProcess(key);
        ARGearSDK.DoTFLiteProcess(key, 0, 42);
        return ShadowARGearSDK.dlResults.get(key);
    }

    @Test
    public void createBuildsEachModelOnce() {
        String[] keys = {"FACE_DETECTOR", "FACE_TRACKER", "SEGMENTATION", "HAND_TRACKER", "HAND_DETECTOR", "BODY_POSE_ESTIMATION"};
        // Each model reports an input shape of size x size x 4 x 1, from 128 for the face detector
        // up to 337 for body pose.
        int[] sizes = {128, 192, 256, 256, 256, 337};
        for (int i = 0; i < keys.length; i++) {
            ARGearSDK.CreateTFLiteProcess(keys[i]);
            InferenceModel model = processes().get(keys[i]);
            // A second create must keep the existing instance.
            ARGearSDK.CreateTFLiteProcess(keys[i]);
            assertSame(model, processes().get(keys[i]));
            assertArrayEquals(new int[]{sizes[i], sizes[i], 4, 1}, ShadowARGearSDK.dlInfo.get(keys[i]));
            // SEGMENTATION is built with option 3 and every other key with option 2.
            assertEquals(keys[i].equals("SEGMENTATION") ? 3 : 2, (int) ReflectionHelpers.getField(model, "mOption"));
        }
        // An unknown key creates nothing and records no shape.
        ARGearSDK.CreateTFLiteProcess("UNKNOWN");
        assertEquals(6, processes().size());
        assertNull(ShadowARGearSDK.dlInfo.get("UNKNOWN"));
    }

    @Test
    public void faceDetectorKeepsSeparateFaces() throws Exception {
        float[] features = new float[896 * 16];
        float[] scores = new float[896];
        // anchor 1 repeats anchor 0's box; 302 sits 8 pixels right of 300, an IoU of 0.27
        for (int anchor : new int[]{0, 1, 300, 302}) {
            features[anchor * 16] = -4;
            features[anchor * 16 + 1] = -4;
            features[anchor * 16 + 2] = 10;
            features[anchor * 16 + 3] = 10;
            features[anchor * 16 + 4] = 16;   // first keypoint's x offset
            scores[anchor] = anchor == 1 ? 4 : 5;
        }
        model("fd.bin", features, scores);
        float[][] faces = run("FACE_DETECTOR");
        // Anchor 1 duplicates anchor 0 with a lower score and is dropped. Anchors 300 and 302
        // overlap only at 0.27, so both are kept, for three faces.
        assertEquals(3, faces.length);
        // anchor 0 sits at (0.5 / 16) * 128 = 4
        assertEquals((4 + 16) / 128f, faces[0][0], 1e-6f);
        // The test expects 12 values for each face.
        assertEquals(12, faces[0].length);
    }

    @Test
    public void faceTrackerNormalisesLandmarksWhenScored() throws Exception {
        float[] landmarks = new float[3660];
        // Dividing by the 192-pixel input turns (96, 48) into (0.5, 0.25), and the third value
        // passes through unchanged.
        landmarks[0] = 96;
        landmarks[1] = 48;
        landmarks[2] = 7;
        model("ft.bin", landmarks, new float[]{1});
        float[][] face = run("FACE_TRACKER");
        assertEquals(1, face.length);
        assertArrayEquals(new float[]{0.5f, 0.25f, 7}, java.util.Arrays.copyOf(face[0], 3), 1e-6f);

        // Destroying the model first makes the next run create a new one that reads the rewritten
        // file. A score of -1 then yields no face.
        ARGearSDK.DestroyTFLiteProcess("FACE_TRACKER");
        model("ft.bin", landmarks, new float[]{-1});
        assertEquals(0, run("FACE_TRACKER").length);
    }

    @Test
    public void palmDetectorAndHandTracker() throws Exception {
        float[] boxes = new float[2944 * 18];
        float[] scores = new float[2944];
        // 2937 sits one cell left of 2943, at (208, 240): their 16-pixel boxes are apart
        for (int anchor : new int[]{2937, 2943}) {
            boxes[anchor * 18] = -8;
            boxes[anchor * 18 + 1] = -8;
            boxes[anchor * 18 + 2] = 8;
            boxes[anchor * 18 + 3] = 8;
            scores[anchor] = 5;
        }
        model("pd.bin", boxes, scores);
        float[][] palms = run("HAND_DETECTOR");
        // The two palms are far enough apart that both are kept, with 14 values each. The first
        // lies at x = 208 / 256.
        assertEquals(2, palms.length);
        assertEquals(14, palms[0].length);
        assertEquals(208 / 256f, palms[0][0], 1e-6f);

        // Point value 64 over the 256-pixel input gives 0.25. The hand is kept with a score of
        // 0.5.
        float[] hand = new float[42];
        hand[40] = 64;
        model("ht.bin", hand, new float[]{0.5f});
        float[][] points = run("HAND_TRACKER");
        assertEquals(1, points.length);
        assertEquals(0.25f, points[0][40], 1e-6f);
    }

    @Test
    public void bodyPoseDecodesKeypoints() throws Exception {
        float[] heatmaps = new float[22 * 22 * 17];
        // A single 0.9 peak for the first part at cell (5, 5), with all offsets zero, becomes one
        // pose of 34 values. The cell index 5 gives 80 pixels, 16 a cell, and dividing by the 337
        // input gives 80 / 337.
        heatmaps[(5 * 22 + 5) * 17] = 0.9f;
        model("bp.bin", heatmaps, new float[22 * 22 * 34], new float[22 * 22 * 32], new float[22 * 22 * 32]);
        float[][] poses = run("BODY_POSE_ESTIMATION");
        assertEquals(1, poses.length);
        assertEquals(34, poses[0].length);
        assertEquals(80 / 337f, poses[0][0], 1e-6f);
    }

    @Test
    public void segmentationHandsOverItsTexture() {
        // The segmentation model must produce a non-zero output texture and hand that same id to
        // the engine.
        run("SEGMENTATION");
        int texture = ReflectionHelpers.getField(processes().get("SEGMENTATION"), "mOutTex");
        assertNotEquals(0, texture);
        assertEquals(texture, ShadowARGearSDK.tfOutTextureId);
    }

    @Test
    public void optionThreeModelsRunFromTheTexture() throws Exception {
        android.content.Context context = SessionTestSupport.context();
        // Models built with option 3 run from input texture 42 and return the output texture they
        // keep in mOutTex. The face detector returns 0 instead. Each model is released after its
        // check.
        InferenceModel[] models = {new FaceTracker(context, 3), new HandPalmDetector(context, 3),
                new HandTracker(context, 3), new BodyPoseEstimator(context, 3)};
        for (InferenceModel model : models) {
            int texture = model.classifyTexture(42);
            assertNotEquals(0, texture);
            assertEquals(texture, (int) ReflectionHelpers.getField(model, "mOutTex"));
            model.release();
        }
        FaceDetector detector = new FaceDetector(context, 3);
        assertEquals(0, detector.classifyTexture(42));
        detector.release();
    }

    @Test
    public void destroyReleasesTheModel() {
        // The reference is taken before destroy so the test can check that destroy empties the
        // interpreter. Destroy also zeroes the recorded shape and removes the key from the map.
        ARGearSDK.CreateTFLiteProcess("HAND_TRACKER");
        InferenceModel model = processes().get("HAND_TRACKER");
        ARGearSDK.DestroyTFLiteProcess("HAND_TRACKER");
        assertArrayEquals(new int[]{0, 0, 0, 0}, ShadowARGearSDK.dlInfo.get("HAND_TRACKER"));
        assertNull(processes().get("HAND_TRACKER"));
        assertNull(ReflectionHelpers.getField(model, "mInterpreter"));
    }
}
