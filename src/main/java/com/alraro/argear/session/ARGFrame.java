/*
 * A read-only view of the SDK's render output. Each getter asks the SDK at call time, so one
 * instance can be returned for every frame and its values change after each draw.
 */
package com.alraro.argear.session;

import androidx.annotation.Nullable;

import com.alraro.argear.sdk.ARGearSDK;

import java.nio.ByteBuffer;
import java.util.List;

public class ARGFrame {


    final ARGearSDK sdk;

    /**
     * Package-private, so frames come from the session, which builds one per session and returns
     * it from each drawFrame call.
     */
    ARGFrame(ARGearSDK sdk) {
        this.sdk = sdk;
    }

    public int getTextureId() {
        return sdk.getOutputTextureId();
    }

    public ByteBuffer getRawData(int rotation, boolean flipHorizontal, boolean flipVertical) {
        return sdk.readResultBuffer(rotation, flipHorizontal, flipVertical);
    }

    public int getFboId() {
        return sdk.getFramebufferId();
    }

    public int getWidth() {
        return sdk.getResultWidth();
    }

    public int getHeight() {
        return sdk.getResultHeight();
    }

    public int getItemTriggerFlag() {
        return sdk.getTriggerFlag();
    }

    /**
     * Null is allowed here, as the annotation declares.
     */
    @Nullable
    public List<ARGFace> getFaces() {
        return sdk.getFaces();
    }

    @Nullable
    public ARGSegmentation segmentation() {
        return sdk.getSegmentation();
    }
}
