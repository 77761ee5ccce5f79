package com.alraro.argear.sdk.geometry;

/**
 * Anchor centres (x, y in 0..1) of the 256x256 palm detector, and the generator that the face
 * detector's SamplePoints share.
 */
public class Anchors {

    /**
     * 256/8 = 32 gives 32*32*2 = 2048; 256/16 = 16 gives 512; the three 32-stride layers merge
     * into an 8x8 grid with 6 per cell, 384. Total 2944.
     */
    public static final float[][] anchors = generate(256, new int[]{8, 16, 32, 32, 32});

    /**
     * SSD anchors, two a cell per layer: layers of equal stride are merged into one grid whose
     * cells hold all their anchors, centred at (cell + 0.5) / grid.
     */
    static float[][] generate(int inputSize, int[] strides) {
        int count = 0;
        for (int stride : strides) {
            int grid = inputSize / stride;
            count += grid * grid * 2;
        }
        float[][] points = new float[count][2];
        int n = 0;
        for (int layer = 0; layer < strides.length; ) {
            int stride = strides[layer];
            int perCell = 0;
            // Only adjacent equal strides merge, so order matters: a repeated stride elsewhere
            // forms its own grid.
            while (layer < strides.length && strides[layer] == stride) {
                perCell += 2;
                layer++;
            }
            // Integer division, so a stride that doesn't divide inputSize drops the partial cell.
            int grid = inputSize / stride;
            for (int y = 0; y < grid; y++) {
                for (int x = 0; x < grid; x++) {
                    for (int a = 0; a < perCell; a++, n++) {
                        // All anchors of a cell share one centre; no sizes are stored.
                        points[n][0] = (x + 0.5f) / grid;
                        points[n][1] = (y + 0.5f) / grid;
                    }
                }
            }
        }
        return points;
    }
}
