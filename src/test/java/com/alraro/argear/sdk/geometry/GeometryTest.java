package com.alraro.argear.sdk.geometry;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Plain JUnit checks, run without Robolectric, of the geometry helpers used by the detectors:
 * score sorting and non-max suppression, the two anchor tables, box intersection and overlap, and
 * the keypoint decoder's maxima, suppression and pose decoding.
 */
public class GeometryTest {

    @Test
    public void nonMaxSuppressionKeepsBestBoxesInScoreOrder() {
        NonMaxSuppression nms = new NonMaxSuppression();
        Map<Integer, Float> scores = new HashMap<>();
        Map<Integer, BoundingBox> boxes = new HashMap<>();
        scores.put(1, 0.8f);
        boxes.put(1, new BoundingBox(0, 0, 10, 10));
        scores.put(2, 0.9f);
        boxes.put(2, new BoundingBox(1, 1, 10, 10));   // overlaps box 1 with IoU 0.81
        scores.put(3, 0.85f);
        boxes.put(3, new BoundingBox(50, 50, 10, 10)); // apart
        scores.put(4, 0.7f);
        boxes.put(4, new BoundingBox(100, 100, 10, 10));

        // Keys come back in falling score order: 0.9, 0.85, 0.8 and 0.7 give 2, 3, 1, 4.
        Map<Integer, Float> sorted = nms.sortByScore(scores);
        assertEquals(Arrays.asList(2, 3, 1, 4), new ArrayList<>(sorted.keySet()));
        // At 0.3, box 1 overlaps the better box 2 and is dropped. The limit of 2 stops after two
        // boxes are kept.
        assertEquals(Arrays.asList(2, 3, 4), nms.nonMaxSuppression(sorted, boxes, 0.3f, 5));
        assertEquals(Arrays.asList(2, 3), nms.nonMaxSuppression(sorted, boxes, 0.3f, 2));
        // above the threshold only: at 0.9 the overlapping box stays
        assertEquals(Arrays.asList(2, 3, 1), nms.nonMaxSuppression(sorted, boxes, 0.9f, 3));
    }

    @Test
    public void anchorTables() {
        // The first 512 points are a 16x16 grid with two per cell, so points 0 and 1 share a
        // centre and point 2 starts the next cell. The other 384 points are the 8x8 grid with six
        // per cell, so point 517 ends the first 8x8 cell.
        assertEquals(896, SamplePoints.points.length);
        assertArrayEquals(new float[]{0.5f / 16, 0.5f / 16}, SamplePoints.points[0], 1e-6f);
        assertArrayEquals(new float[]{0.5f / 16, 0.5f / 16}, SamplePoints.points[1], 1e-6f);
        assertArrayEquals(new float[]{1.5f / 16, 0.5f / 16}, SamplePoints.points[2], 1e-6f);
        // the three 16-stride layers share an 8x8 grid, six anchors a cell
        assertArrayEquals(new float[]{0.5f / 8, 0.5f / 8}, SamplePoints.points[512 + 5], 1e-6f);
        assertArrayEquals(new float[]{7.5f / 8, 7.5f / 8}, SamplePoints.points[895], 1e-6f);

        // The first 2048 anchors are a 32x32 grid with two per cell. The 896 after them have the
        // same layout as SamplePoints, starting at 1/16 and ending at 7.5/8.
        assertEquals(2944, Anchors.anchors.length);
        assertArrayEquals(new float[]{0.5f / 32, 0.5f / 32}, Anchors.anchors[0], 1e-6f);
        assertArrayEquals(new float[]{0.5f / 16, 0.5f / 16}, Anchors.anchors[2048], 1e-6f);
        assertArrayEquals(new float[]{7.5f / 8, 7.5f / 8}, Anchors.anchors[2943], 1e-6f);
    }

    @Test
    public void boundingBoxIntersectionAndOverlap() {
        BoundingBox a = new BoundingBox(0, 0, 10, 10);
        BoundingBox b = new BoundingBox(5, 5, 10, 10);
        BoundingBox inter = a.intersection(b);
        assertEquals(25f, inter.getArea(), 0f);
        assertTrue(a.overlaps(b));

        // Boxes that only touch at x = 10 count as overlapping, but their intersection has zero
        // area.
        BoundingBox touching = new BoundingBox(10, 0, 5, 5);
        assertTrue(a.overlaps(touching));
        assertEquals(0f, a.intersection(touching).getArea(), 0f);

        BoundingBox apart = new BoundingBox(20, 20, 5, 5);
        assertFalse(a.overlaps(apart));
        assertTrue(a.intersection(apart).isEmpty());
        // A box with negative width overlaps nothing.
        assertFalse(a.overlaps(new BoundingBox(0, 0, -1, 5)));
    }

    @Test
    public void keypointDecoderLocalMaximaAndSuppression() {
        KeypointDecoder decoder = new KeypointDecoder();
        float[][][] heat = new float[5][5][1];
        heat[1][1][0] = 0.9f;
        heat[1][2][0] = 0.8f;   // beside a higher one: not a maximum
        heat[4][4][0] = 0.7f;
        heat[3][0][0] = 0.4f;   // under the threshold
        PriorityQueue<float[]> queue = new PriorityQueue<>((l, r) -> Float.compare(r[2], l[2]));
        // Threshold 0.5 and radius 1: the 0.8 sits next to a higher value and the 0.4 is below the
        // threshold. Each entry holds a row and column pair, the score and the part index, and the
        // queue orders entries by falling score.
        decoder.enqueueMaxima(0.5f, 1, heat, queue);
        assertEquals(2, queue.size());
        assertArrayEquals(new float[]{1, 1, 0.9f, 0}, queue.poll(), 0f);
        assertArrayEquals(new float[]{4, 4, 0.7f, 0}, queue.poll(), 0f);

        float[][] joints = new float[17][4];
        joints[3][0] = 100;
        joints[3][1] = 100;
        ArrayList<KeypointDecoder.Pose> poses = new ArrayList<>();
        poses.add(decoder.new Pose(joints, 1f));
        // The radius is squared. Against joint 3 at (100, 100), the point (118, 124) gives 18^2 +
        // 24^2 = 900, which is suppressed, while (119, 124) gives 937, which is not. Joint 4 of
        // the pose is at (0, 0), so (100, 100) is far from it.
        int radius = 30 * 30;
        assertTrue(decoder.isSuppressed(poses, radius, new float[]{118, 124}, 3));
        assertFalse(decoder.isSuppressed(poses, radius, new float[]{119, 124}, 3));
        assertFalse(decoder.isSuppressed(poses, radius, new float[]{100, 100}, 4));

        // an image half the input's height: the seeds at rows 80 and 128 land 24 pixels apart
        float[][][][] heat2 = new float[1][22][22][17];
        heat2[0][5][2][0] = 0.9f;
        heat2[0][8][2][0] = 0.8f;
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, heat2);
        outputs.put(1, new float[1][22][22][34]);
        outputs.put(2, new float[1][22][22][32]);
        outputs.put(3, new float[1][22][22][32]);
        float[][] decoded = decoder.decode(outputs, 100, 200, 337, 337);
        // The weaker seed is absorbed, leaving one pose. Its first keypoint comes from the 0.9
        // seed at row 5, column 2 and maps to (32, 40) in the 100x200 image.
        assertEquals(1, decoded.length);
        assertEquals(32, decoded[0][0], 1e-6f);
        assertEquals(40, decoded[0][1], 1e-6f);
    }
}
