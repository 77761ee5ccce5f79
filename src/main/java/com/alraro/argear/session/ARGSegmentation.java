package com.alraro.argear.session;

import com.alraro.argear.sdk.ARGearSDK;

/**
 * Handle of the segmentation mask; the texture id is read from the SDK's latest frame.
 */
public class ARGSegmentation {

    private final ARGearSDK sdk;

    public ARGSegmentation(ARGearSDK sdk) {
        this.sdk = sdk;
    }

    /**
     * Returns 0 once segmentation is off, so read it each frame.
     */
    public int getTextureId() {
        return sdk.getSegmentationTextureId();
    }
}
