/*
 * A per-face view over the shared SDK. It holds only a face index and passes that index to the SDK
 * for each landmark, blend-shape, pose, trigger and validity query. Results therefore reflect
 * whatever the SDK holds for that index at call time.
 */
package com.alraro.argear.session;

import com.alraro.argear.sdk.ARGearSDK;

public class ARGFace {

    private final ARGearSDK sdk;
    /**
     * This index is passed unchanged to every SDK query, and the object keeps no face data of its
     * own.
     */
    private int faceIndex;

    public ARGFace(ARGearSDK sdk, int index) {
        this.sdk = sdk;
        this.faceIndex = index;
    }

    public float[] getLandmark() {
        return sdk.getLandmarks(faceIndex);
    }

    public float[] getExtendLandmark() {
        return sdk.getExtendLandmarks(faceIndex);
    }

    public float[] getMesh() {
        return null;
    }

    public float[] getBlendShape() {
        return sdk.getBlendShapes(faceIndex);
    }

    public float[] getCenterTransform() {
        return null;
    }

    public double[] getRotationMatrix() {
        return sdk.getRotationMatrix(faceIndex);
    }

    public double[] getTranslationVector()  {
        return sdk.getTranslationVector(faceIndex);
    }

    public int[] getTriggerInfo() {
        return sdk.getTriggerInfo(faceIndex);
    }

    public boolean isValid() {
        return sdk.isFaceValid(faceIndex);
    }

}
