/*
 * Tests the blend-shape values ARGearBS computes from a face's landmarks on a 640 by 480 frame
 * with a level head. Synthetic faces from SessionTestSupport.face vary one feature at a time: in
 * the calls here, arguments of 1, 1, 0, 0 give all-zero values, a 0 in the first position closes
 * one eye, and the third and fourth drive the jaw and the smile. The tests check that each value
 * responds only to its own feature, that values are clamped to the range 0 to 1, and that the
 * front camera mirrors left and right.
 */
package com.alraro.blendshape;

import static org.junit.Assert.*;

import com.alraro.argear.SessionTestSupport;

import org.junit.Test;

public class ARGearBSTest {

    /**
     * A fresh ARGearBS is made for each call, so no state carries over between cases.
     */
    static float[] shapes(float[] landmarks, boolean front) {
        ARGearBS bs = new ARGearBS();
        bs.SetLandmarks(landmarks, 640, 480, front);
        bs.SetAngles(new float[]{0, 0, 0});
        return bs.GetBlendShapes();
    }

    @Test
    public void eachValueRisesWithItsOwnFeature() {
        float[] neutral = shapes(SessionTestSupport.face(1, 1, 0, 0), false);
        assertArrayEquals(new float[]{0, 0, 0, 0}, neutral, 1e-3f);

        float[] blink = shapes(SessionTestSupport.face(0, 1, 0, 0), false);
        assertEquals(1f, blink[ARGearBS.EYE_BLINK_RIGHT], 1e-3f);
        assertEquals(0f, blink[ARGearBS.EYE_BLINK_LEFT], 1e-3f);

        float[] jaw = shapes(SessionTestSupport.face(1, 1, 0.5f, 0), false);
        assertTrue(jaw[ARGearBS.JAW_OPEN] > 0.1f);
        assertEquals(0f, jaw[ARGearBS.MOUTH_SMILE], 1e-3f);

        float[] smile = shapes(SessionTestSupport.face(1, 1, 0, 0.5f), false);
        assertTrue(smile[ARGearBS.MOUTH_SMILE] > 0.1f);
        assertEquals(0f, smile[ARGearBS.JAW_OPEN], 1e-3f);
    }

    @Test
    public void valuesStayWithinZeroAndOne() {
        float[] wide = shapes(SessionTestSupport.face(3, 3, 4, 4), false);
        // Exaggerated inputs give 0 for the first two values and 1 for the last two, which shows
        // clamping at both ends.
        assertArrayEquals(new float[]{0, 0, 1, 1}, wide, 1e-3f);
    }

    @Test
    public void frontCameraSwapsLeftAndRight() {
        float[] front = shapes(SessionTestSupport.face(0, 1, 0, 0), true);
        assertEquals(1f, front[ARGearBS.EYE_BLINK_LEFT], 1e-3f);
        assertEquals(0f, front[ARGearBS.EYE_BLINK_RIGHT], 1e-3f);
    }
}
