/*
 * Stand-in for the vendor's native engine library "argear" (not in this project): a Robolectric
 * shadow that implements ARGearSDK's native methods over plain kept state. Fed frames, face
 * rectangles and landmarks are kept as they come; the faces are those fed, and their pose is read
 * simply off the landmarks. Deep-learning results fed back are kept by key.
 */
package com.alraro.stubs.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alraro.argear.sdk.ARGearSDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Implements(ARGearSDK.class)
public class ShadowARGearSDK {

    public static final int MAX_FACES = 5;

    public static ARGearSDK.TrackerConfig trackerConfig;
    public static int options;
    public static int optionMode;
    public static boolean debug;
    public static String resourcePath;
    public static byte[] frame;
    public static int frameFormat;
    public static int[] texture;
    public static int faceCount;
    public static int[][] faceRects = new int[0][];
    public static float[][] landmarks = new float[MAX_FACES][];
    public static int renderedFrames;
    public static boolean renderValid;
    public static final Map<String, int[]> dlInfo = new HashMap<>();
    public static final Map<String, float[][]> dlResults = new HashMap<>();
    public static int tfOutTextureId;

    @Implementation
    protected int getMaxFaceDetectionNum() {
        return MAX_FACES;
    }

    @Implementation
    protected void initFaceInfo(String path) {
        resourcePath = path;
        trackerConfig = null;
        frame = null;
        texture = null;
        setFaces(0, new int[0][], new float[MAX_FACES][]);
        renderedFrames = 0;
        dlInfo.clear();
        dlResults.clear();
        tfOutTextureId = 0;
    }

    @Implementation
    protected int setConfig(ARGearSDK.TrackerConfig config) {
        trackerConfig = config;
        return 0;
    }

    @Implementation
    protected void SetOption(int option, int mode) {
        options = option;
        optionMode = mode;
    }

    @Implementation
    protected void debugMode(boolean set) {
        debug = set;
    }

    /**
     * A frame is taken when it holds a whole YUV 4:2:0 image of the configured size.
     */
    @Implementation
    protected boolean feedRawData(byte[] data, int format) {
        if (trackerConfig == null || data == null
                || data.length < trackerConfig.imageWidth * trackerConfig.imageHeight * 3 / 2) {
            return false;
        }
        frame = data.clone();
        frameFormat = format;
        return true;
    }

    @Implementation
    protected boolean feedCamera2RawData(byte[] data, int pixelFormat) {
        return feedRawData(data, pixelFormat);
    }

    @Implementation
    protected boolean feedTexture(int textureID, int width, int height) {
        texture = new int[]{textureID, width, height};
        return true;
    }

    @Implementation
    protected void feedFaceRects(int trackedFaceNum, int[][] rects) {
        setFaces(trackedFaceNum, rects, new float[MAX_FACES][]);
    }

    /**
     * The first value is the frame width; the faces are the rects given.
     */
    @Implementation
    protected void feedFaceRects2(int frameWidth, int[][] rects) {
        setFaces(rects.length, rects, new float[MAX_FACES][]);
    }

    @Implementation
    protected void feedFaceLandmarks(int faceCount, float[][] shapes, int flags) {
        float[][] kept = new float[MAX_FACES][];
        for (int i = 0; i < faceCount; i++) {
            kept[i] = shapes[i].clone();
        }
        setFaces(faceCount, new int[0][], kept);
    }

    private static void setFaces(int count, int[][] rects, float[][] shapes) {
        faceCount = Math.min(count, MAX_FACES);
        faceRects = new int[Math.min(faceCount, rects.length)][];
        for (int i = 0; i < faceRects.length; i++) {
            faceRects[i] = rects[i].clone();
        }
        landmarks = shapes;
    }

    @Implementation
    protected boolean getFaceValidation(int faceIdx) {
        return faceIdx >= 0 && faceIdx < faceCount;
    }

    @Implementation
    protected float[] getFaceLandmarks(int faceIdx) {
        return getFaceValidation(faceIdx) && landmarks[faceIdx] != null ? landmarks[faceIdx].clone() : null;
    }

    @Implementation
    protected float[] getFaceExtendLandmarks(int faceIdx) {
        return getFaceLandmarks(faceIdx);
    }

    /**
     * Pitch, yaw and roll in degrees: roll from the eye line, yaw and pitch from the nose tip's
     * offset from the eyes' centre, relative to the distance between the eyes.
     */
    @Implementation
    protected float[] getFaceAngle(int faceIdx) {
        float[] p = getFaceLandmarks(faceIdx);
        if (p == null) {
            return null;
        }
        float rightX = mean(p, 36, 42, 0), rightY = mean(p, 36, 42, 1);
        float leftX = mean(p, 42, 48, 0), leftY = mean(p, 42, 48, 1);
        float eyes = (float) Math.hypot(leftX - rightX, leftY - rightY);
        float noseX = (p[30 * 2] - (leftX + rightX) / 2f) / eyes;
        float noseY = (p[30 * 2 + 1] - (leftY + rightY) / 2f) / eyes;
        float roll = (float) Math.toDegrees(Math.atan2(leftY - rightY, leftX - rightX));
        float yaw = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, noseX))));
        // the nose tip of a level face sits about 0.7 eye distances below the eyes
        float pitch = (float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, noseY - 0.7f))));
        return new float[]{pitch, yaw, roll};
    }

    private static float mean(float[] p, int from, int to, int axis) {
        float sum = 0;
        for (int i = from; i < to; i++) {
            sum += p[i * 2 + axis];
        }
        return sum / (to - from);
    }

    /**
     * Row-major Rz(roll) * Ry(yaw) * Rx(pitch).
     */
    @Implementation
    protected double[] getRotationMat(int faceIdx) {
        float[] angles = getFaceAngle(faceIdx);
        if (angles == null) {
            return null;
        }
        double a = Math.toRadians(angles[0]), b = Math.toRadians(angles[1]), c = Math.toRadians(angles[2]);
        double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b), cc = Math.cos(c), sc = Math.sin(c);
        return new double[]{
                cc * cb, cc * sb * sa - sc * ca, cc * sb * ca + sc * sa,
                sc * cb, sc * sb * sa + cc * ca, sc * sb * ca - cc * sa,
                -sb, cb * sa, cb * ca};
    }

    /**
     * The landmarks' centroid, at depth 0.
     */
    @Implementation
    protected double[] getTranslationVec(int faceIdx) {
        float[] p = getFaceLandmarks(faceIdx);
        if (p == null) {
            return null;
        }
        int n = p.length / 2;
        return new double[]{mean(p, 0, n, 0), mean(p, 0, n, 1), 0};
    }

    /**
     * One value: 1 for a tracked face.
     */
    @Implementation
    protected int[] getTriggerInform(int faceIdx) {
        return new int[]{getFaceValidation(faceIdx) ? 1 : 0};
    }

    @Implementation
    protected boolean renderFrame(boolean isValid) {
        renderedFrames++;
        renderValid = isValid;
        return true;
    }

    @Implementation
    protected boolean renderResultFrame(int rotation, boolean flipHorizontal, boolean flipVertical) {
        return true;
    }

    /**
     * Writes the part of the image inside the first face rect as PNG.
     */
    @Implementation
    public boolean cropFaceImg(String imgPath, String savePath) {
        Bitmap image = BitmapFactory.decodeFile(imgPath);
        if (image == null || faceRects.length == 0) {
            return false;
        }
        int[] r = faceRects[0];
        int left = Math.max(0, r[0]), top = Math.max(0, r[1]);
        int right = Math.min(image.getWidth(), r[2]), bottom = Math.min(image.getHeight(), r[3]);
        if (right <= left || bottom <= top) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(savePath)) {
            return Bitmap.createBitmap(image, left, top, right - left, bottom - top)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static void setDLInfo(int width, int height, int channel, String DLKey, boolean running) {
        dlInfo.put(DLKey, new int[]{width, height, channel, running ? 1 : 0});
    }

    @Implementation
    protected static void feedDLResults(String key, int textureID, int resultCount, float[][] results) {
        float[][] kept = new float[resultCount][];
        for (int i = 0; i < resultCount; i++) {
            kept[i] = results[i].clone();
        }
        dlResults.put(key, kept);
    }

    @Implementation
    protected static void setTFoutTextureID(int textureID) {
        tfOutTextureId = textureID;
    }
}
