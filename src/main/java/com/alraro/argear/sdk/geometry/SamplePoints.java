package com.alraro.argear.sdk.geometry;

/**
 * Anchor centres (x, y in 0..1) of the 128x128 face detector.
 */
public class SamplePoints {

    /**
     * 128/8 = 16 gives 512, plus an 8x8 grid with 6 per cell, 384. Total 896.
     */
    public static final float[][] points = Anchors.generate(128, new int[]{8, 16, 16, 16});
}
