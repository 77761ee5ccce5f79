package com.alraro.blendshape;

/**
 * Estimates blend shapes from the 68 face landmarks (iBUG order) of one face: eye closure for
 * each eye, jaw opening and smile, each in 0..1, from distance ratios measured in pixels.
 * Left and right are the face's own; the front camera's mirrored image swaps them.
 */
public class ARGearBS {

    public static final int EYE_BLINK_LEFT = 0;
    public static final int EYE_BLINK_RIGHT = 1;
    public static final int JAW_OPEN = 2;
    public static final int MOUTH_SMILE = 3;

    // eye aspect ratios of a wide open and a closed eye
    private static final float EYE_OPEN = 0.30f;
    /**
     * Open ratio 0.30 gives closure 0, 0.05 gives 1; 0.175 gives 0.5.
     */
    private static final float EYE_CLOSED = 0.05f;
    // lip gap, and corner lift, relative to the distance between the eyes at full value
    private static final float JAW_FULL = 0.5f;
    /**
     * Example: lips 25 px apart with outer eye corners 100 px apart give jaw 0.25 / 0.5 = 0.5.
     */
    private static final float SMILE_FULL = 0.15f;

    private final float[] x = new float[68];
    private final float[] y = new float[68];
    private boolean front;
    /**
     * Stays 1 until SetAngles has a yaw, so widths are then left uncorrected.
     */
    private float yawCos = 1f;

    /**
     * @param lm     68 (x, y) pairs in 0..1 of the preview
     * @param width  preview width in pixels
     * @param height preview height in pixels
     * @param front  true for the front camera
     */
    public void SetLandmarks(float[] lm, int width, int height, boolean front) {
        // lm needs at least 136 values; any beyond are ignored.
        for (int i = 0; i < 68; i++) {
            x[i] = lm[i * 2] * width;
            y[i] = lm[i * 2 + 1] * height;
        }
        this.front = front;
    }

    /**
     * Pitch, yaw and roll in degrees; the yaw undoes the foreshortening of widths.
     */
    public void SetAngles(float[] angles) {
        yawCos = 1f;
        if (angles != null && angles.length > 1) {
            // angles[1] is the yaw; the 0.3 floor (about 72.5 degrees) keeps widths from blowing
            // up near profile.
            yawCos = (float) Math.max(0.3, Math.cos(Math.toRadians(angles[1])));
        }
    }

    public float[] GetBlendShapes() {
        float[] shapes = new float[4];
        // the image's left eye (36-41) is the face's right one
        float rightEye = eyeClosure(36);
        float leftEye = eyeClosure(42);
        // The front camera mirrors the image, so the two eyes trade places.
        shapes[EYE_BLINK_LEFT] = front ? rightEye : leftEye;
        shapes[EYE_BLINK_RIGHT] = front ? leftEye : rightEye;

        // Outer eye corners; dividing by yawCos restores the frontal width.
        float eyeDistance = distance(36, 45) / yawCos;
        shapes[JAW_OPEN] = clamp(distance(62, 66) / eyeDistance / JAW_FULL);

        // lift of the mouth corners (48, 54) above the inner lips' centre, across the eye line
        float ex = (x[45] + x[42]) - (x[39] + x[36]);
        float ey = (y[45] + y[42]) - (y[39] + y[36]);
        float norm = (float) Math.hypot(ex, ey);
        // Eye line turned 90 degrees: with image y down, (ex, ey) = (1, 0) gives up = (0, -1),
        // towards the top.
        float upX = ey / norm;
        float upY = -ex / norm;
        float midX = (x[62] + x[66]) / 2f;
        float midY = (y[62] + y[66]) / 2f;
        float lift = ((x[48] + x[54]) / 2f - midX) * upX + ((y[48] + y[54]) / 2f - midY) * upY;
        shapes[MOUTH_SMILE] = clamp(lift / eyeDistance / SMILE_FULL);
        return shapes;
    }

    private float eyeClosure(int first) {
        float open = (distance(first + 1, first + 5) + distance(first + 2, first + 4))
                / (2f * distance(first, first + 3) / yawCos);
        return clamp((EYE_OPEN - open) / (EYE_OPEN - EYE_CLOSED));
    }

    private float distance(int a, int b) {
        return (float) Math.hypot(x[a] - x[b], y[a] - y[b]);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
