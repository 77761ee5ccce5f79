/*
 * Tests faces reported on drawn frames under face tracking. No faces appear until a licence is
 * stored; after that there are five slots, and the first two carry the fed meshes with landmarks,
 * pose, trigger info and blend shapes. The segmentation texture is checked against the enabled
 * features. drawTwoFaces draws once to give the session its surface size before feeding two
 * meshes. The tests then read faces from that same frame object, so a frame reflects face data
 * applied after it was drawn.
 */
package com.alraro.argear;

import static org.junit.Assert.*;

import com.alraro.argear.sdk.ARGearSDK;
import com.alraro.argear.session.ARGFace;
import com.alraro.argear.session.ARGFrame;
import com.alraro.argear.session.ARGSession;
import com.alraro.argear.session.config.ARGInferenceConfig.Feature;
import com.alraro.blendshape.ARGearBS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacesTest {

    /**
     * Two landmark sets built by SessionTestSupport.face. blendShapesFollowTheFace expects every
     * shape of the second set to be larger than the first's.
     */
    static final float[] NEUTRAL = SessionTestSupport.face(1, 1, 0, 0);
    static final float[] EXPRESSIVE = SessionTestSupport.face(0, 0, 1, 1);

    static ARGFrame drawTwoFaces(ARGSession session) {
        ARGFrame frame = session.drawFrame(null, 720, 1280);
        float[] identity = SessionTestSupport.identity();
        List<FloatBuffer> meshes = Arrays.asList(SessionTestSupport.mesh(NEUTRAL), SessionTestSupport.mesh(EXPRESSIVE));
        // Each face gets an identity matrix, as do the two shared matrices. With these, landmarks
        // are expected back within 1e-4 of the values fed.
        session.applyAdditionalFaceInfo(meshes, Arrays.asList(identity, identity), identity, identity);
        return frame;
    }

    @Test
    public void facesAreListedOnceLicensed() throws Exception {
        ARGSession session = SessionTestSupport.startRunningSession(Feature.FACE_TRACKING);
        ARGFrame frame = drawTwoFaces(session);
        // Without a stored licence, faces stay null even though meshes were fed.
        assertNull(frame.getFaces());

        SessionTestSupport.storeValidLicence();
        session.drawFrame(null, 720, 1280);
        List<ARGFace> faces = frame.getFaces();
        // The list holds five slots for the two fed faces. The third slot is invalid, and its
        // landmark and blend shape are null.
        assertEquals(5, faces.size());
        assertTrue(faces.get(0).isValid());
        assertTrue(faces.get(1).isValid());
        assertFalse(faces.get(2).isValid());

        ARGFace face = faces.get(1);
        assertArrayEquals(EXPRESSIVE, face.getLandmark(), 1e-4f);
        assertArrayEquals(face.getLandmark(), face.getExtendLandmark(), 0f);
        // a level face: the identity rotation
        assertArrayEquals(new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, face.getRotationMatrix(), 1e-3);
        assertEquals(3, face.getTranslationVector().length);
        assertArrayEquals(new int[]{1}, face.getTriggerInfo());
        assertNull(faces.get(2).getLandmark());
    }

    @Test
    public void blendShapesFollowTheFace() throws Exception {
        ARGSession session = SessionTestSupport.startRunningSession(Feature.FACE_TRACKING);
        SessionTestSupport.storeValidLicence();
        List<ARGFace> faces = drawTwoFaces(session).getFaces();
        float[] neutral = faces.get(0).getBlendShape();
        float[] expressive = faces.get(1).getBlendShape();
        for (int i = 0; i < neutral.length; i++) {
            assertTrue("shape " + i, expressive[i] > neutral[i]);
        }
        assertNull(faces.get(2).getBlendShape());
    }

    @Test
    public void segmentationFollowsTheFeature() throws Exception {
        ARGSession session = SessionTestSupport.startRunningSession(Feature.SEGMENTATION_HALF);
        SessionTestSupport.storeValidLicence();
        ARGFrame frame = session.drawFrame(null, 720, 1280);
        int textureId = SessionTest.renderer().glRenderer().segTextureId;
        assertNotEquals(0, textureId);
        assertEquals(textureId, ARGearSDK.getInstance().getSegmentationTextureId());
        assertEquals(textureId, frame.segmentation().getTextureId());

        // Dropping SEGMENTATION_HALF and drawing again sets the SDK's texture id to 0 and makes
        // the earlier frame's segmentation() null.
        session.setFeatureInference(java.util.EnumSet.of(Feature.FACE_TRACKING));
        session.drawFrame(null, 720, 1280);
        assertEquals(0, ARGearSDK.getInstance().getSegmentationTextureId());
        assertNull(frame.segmentation());
    }
}
