package com.alraro.argear;

import static org.junit.Assert.*;

import com.alraro.argear.sdk.ARGearSDK;
import com.alraro.argear.sdk.AuthStorage;
import com.alraro.argear.session.ARGFrame;
import com.alraro.argear.session.ARGSession;
import com.alraro.argear.session.config.ARGInferenceConfig;
import com.alraro.stubs.engine.ShadowARGearSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void startCopiesResourcesBuildsRendererAndRefusesLicence() throws Exception {
        ARGSession session = SessionTestSupport.startSession(EnumSet.of(
                ARGInferenceConfig.Feature.FACE_TRACKING, ARGInferenceConfig.Feature.SEGMENTATION_HALF));
        File files = SessionTestSupport.context().getFilesDir();
        assertTrue(new File(files, "resources/tracker_resources.txt").isFile());
        assertTrue(new File(files, ".bundles/fd.bin").isFile());
        assertEquals(0x05, ShadowARGearSDK.options);
        assertNull(session.drawFrame(null, 720, 1280).getFaces());
        assertTrue(AuthStorage.from(SessionTestSupport.context()).getStoredArray().toString().contains("open_app"));
        assertEquals("0.1.0", session.getVersion());
        session.destroy();
    }
}
