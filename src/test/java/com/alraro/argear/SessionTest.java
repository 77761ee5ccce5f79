/*
 * Checks how ARGSession drives the engine under Robolectric. Each test builds a session through
 * SessionTestSupport, which first resets the process-wide ARGearSDK singleton. The test then reads
 * what reached the engine from state kept by the Shadow classes: the options mask, the tracker
 * config, and the GL renderer's resume, draw and release flags. The renderer is found through the
 * SDK's "renderer" field by reflection, so each check sees the renderer of the session the test
 * just started.
 */
package com.alraro.argear;

import static org.junit.Assert.*;

import com.alraro.argear.sdk.ARGearRenderer;
import com.alraro.argear.sdk.ARGearSDK;
import com.alraro.argear.sdk.AuthStorage;
import com.alraro.argear.session.ARGFrame;
import com.alraro.argear.session.ARGSession;
import com.alraro.argear.session.config.ARGInferenceConfig;
import com.alraro.argear.session.config.ARGInferenceConfig.Debug;
import com.alraro.argear.session.config.ARGInferenceConfig.Feature;
import com.alraro.stubs.engine.ShadowARGearRenderer;
import com.alraro.stubs.engine.ShadowARGearSDK;
import com.alraro.stubs.engine.ShadowGLCameraRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Reads the renderer field by name through reflection and returns its Robolectric shadow.
     * Renaming that field in ARGearSDK breaks every test that calls this.
     */
    static ShadowARGearRenderer renderer() {
        ARGearRenderer renderer = ReflectionHelpers.getField(ARGearSDK.getInstance(), "renderer");
        return Shadow.extract(renderer);
    }

    /**
     * Builds an all-zero NV21 buffer for a 640x480 preview, the size startRunningSession
     * configures. A full Y plane plus the interleaved chroma at a quarter resolution is 1.5 bytes
     * a pixel: 640 * 480 * 3 / 2 = 460800 bytes.
     */
    static byte[] nv21Frame() {
        return new byte[640 * 480 * 3 / 2];
    }

    @Test
    public void startCopiesResourcesBuildsRendererAndRefusesLicence() throws Exception {
        // The session is built but not resumed, and no licence is stored for it.
        ARGSession session = SessionTestSupport.startSession(EnumSet.of(Feature.FACE_TRACKING, Feature.SEGMENTATION_HALF));
        File files = SessionTestSupport.context().getFilesDir();
        assertTrue(new File(files, "resources/tracker_resources.txt").isFile());
        assertTrue(new File(files, ".bundles/fd.bin").isFile());
        assertNotNull(renderer().glRenderer());
        // The test pins the exact mask recorded for this feature pair, so any change to how
        // features map to option bits changes this number.
        assertEquals(0x05, ShadowARGearSDK.options);
        // Without a stored licence the drawn frame carries no faces. featureAndDebugFlags stores a
        // licence and then gets faces for the same call.
        assertNull(session.drawFrame(null, 720, 1280).getFaces());
        assertTrue(AuthStorage.from(SessionTestSupport.context()).getStoredArray().toString().contains("open_app"));
        assertEquals("0.1.0", session.getVersion());
    }

    @Test
    public void resumePauseAndDestroy() throws Exception {
        // startRunningSession already resumes the session, so the GL renderer counts as resumed
        // before any explicit resume here.
        ARGSession session = SessionTestSupport.startRunningSession(Feature.FACE_TRACKING);
        ShadowGLCameraRenderer gl = renderer().glRenderer();
        assertTrue(gl.resumed);
        session.pause();
        assertFalse(gl.resumed);
        // A frame fed while paused must not reach the engine, so the recorded frame stays null.
        session.feedRawData(nv21Frame());
        assertNull(ShadowARGearSDK.frame);

        session.resume();
        session.drawFrame(null, 720, 1280);
        assertEquals(1, gl.drawnFrames);

        session.destroy();
        assertTrue(gl.released);
        assertTrue(AuthStorage.from(SessionTestSupport.context()).getStoredArray().toString().contains("close_app"));
        // Drawing after destroy must not reach the released GL renderer, so the count stays at the
        // one frame drawn before.
        session.drawFrame(null, 720, 1280);
        assertEquals(1, gl.drawnFrames);
    }

    @Test
    public void cameraConfigReachesTracker() throws Exception {
        // startRunningSession passes 640x480, front-facing, 270 degrees, fields of view 60 and 45,
        // and 30 fps. Each assertion below checks that one of these values reaches the tracker
        // unchanged, and the front-facing boolean arrives as the int 1.
        SessionTestSupport.startRunningSession();
        ARGearSDK.TrackerConfig config = ShadowARGearSDK.trackerConfig;
        assertEquals(640, config.imageWidth);
        assertEquals(480, config.imageHeight);
        assertEquals(1, config.isFrontFacing);
        assertEquals(270, config.cameraOrientation);
        assertEquals(60f, config.verticalFov, 0f);
        assertEquals(45f, config.horizontalFov, 0f);
        assertEquals(30f, config.framePerSecond, 0f);
        // The face limit comes from the SDK's constant, not from the camera config.
        assertEquals(ShadowARGearSDK.MAX_FACES, config.maxNumFaces);
    }

    @Test
    public void drawFrameReportsRendererResult() throws Exception {
        ARGSession session = SessionTestSupport.startRunningSession();
        ARGFrame frame = session.drawFrame(null, 720, 1280);
        ShadowGLCameraRenderer gl = renderer().glRenderer();
        assertEquals(gl.lastTextureId, frame.getTextureId());
        assertNotEquals(0, frame.getTextureId());

        // The raw buffer covers the view size given to drawFrame at four bytes a pixel: 720 * 1280
        // * 4 = 3686400 bytes.
        assertEquals(720 * 1280 * 4, frame.getRawData(0, false, false).remaining());
        assertEquals(gl.resultFboId, frame.getFboId());
        assertEquals(720, frame.getWidth());
        assertEquals(1280, frame.getHeight());
        // Changing the first argument to 90 and the second to true leaves the byte count the same
        // as before.
        assertEquals(720 * 1280 * 4, frame.getRawData(90, true, false).remaining());
    }

    @Test
    public void featureAndDebugFlags() throws Exception {
        ARGSession session = SessionTestSupport.startRunningSession(Feature.FACE_TRACKING);
        // The licence is stored after the session starts, and the next draw already sees it.
        SessionTestSupport.storeValidLicence();
        ARGFrame frame = session.drawFrame(null, 720, 1280);
        assertNotNull(frame.getFaces());
        assertNull(frame.segmentation());

        // The test expects the frame that was already returned to follow this change: its faces go
        // away and its segmentation appears, with no new drawFrame call.
        session.setFeatureInference(EnumSet.of(Feature.SEGMENTATION_HALF, Feature.EXT_ARCORE_FACE_TRACKING));
        assertEquals(0x24, ShadowARGearSDK.options);
        assertNull(frame.getFaces());
        assertNotNull(frame.segmentation());

        session.setDebugInference(EnumSet.of(Debug.FACE_RECT_HW, Debug.FACE_LANDMARK));
        // The test pins the landmark-info mask the renderer receives for this pair of debug flags.
        assertEquals(0x21, renderer().drawLandmarkInfo);
    }
}
