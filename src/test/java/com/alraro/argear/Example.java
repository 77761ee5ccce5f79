/*
 * Runs a session through its whole life as a camera app would. It starts a local licence server,
 * registers one front camera with Robolectric's camera shadow, builds a session with face tracking
 * and half segmentation, and feeds and draws one preview frame. It then prints the frame's outputs
 * and finishes with pause, destroy and the server's stop, in that order.
 */
package com.alraro.argear;

import android.content.Context;
import android.hardware.Camera;

import com.alraro.argear.session.ARGFrame;
import com.alraro.argear.session.ARGSession;
import com.alraro.argear.session.config.ARGCameraConfig;
import com.alraro.argear.session.config.ARGConfig;
import com.alraro.argear.session.config.ARGInferenceConfig;
import com.alraro.stubs.licence.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * The SDK as a camera app uses it, on Robolectric as the Android host:
 * mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        LicenceServer licenceServer = new LicenceServer();
        // the device: one front camera
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Camera id 0 is the only camera, facing front with a sensor orientation of 270, which
        // matches the camera config below.
        ShadowCamera.addCameraInfo(0, front);

        Context context = RuntimeEnvironment.getApplication();
        // The API URL comes from the running licence server.
        ARGConfig config = new ARGConfig(licenceServer.url(), "example-api-key", "example-secret-key", "example-auth-key");
        ARGSession session = new ARGSession(context, config, EnumSet.of(
                ARGInferenceConfig.Feature.FACE_TRACKING, ARGInferenceConfig.Feature.SEGMENTATION_HALF));
        session.setCameraConfig(new ARGCameraConfig(640, 480, true, 270, 60f, 45f, 30f));
        session.resume();

        // A 640 by 480 NV21 frame is 460800 bytes: 307200 bytes of luma plus half that again of
        // interleaved chroma. FrameInputTest shows that frames of other sizes are dropped.
        session.feedRawData(new byte[640 * 480 * 3 / 2]);
        ARGFrame frame = session.drawFrame(null, 720, 1280);
        ByteBuffer pixels = frame.getRawData(0, false, false);

        System.out.println("SDK version:   " + session.getVersion());
        System.out.println("texture id:    " + frame.getTextureId());
        System.out.println("fbo id:        " + frame.getFboId());
        System.out.println("size:          " + frame.getWidth() + "x" + frame.getHeight());
        System.out.println("trigger flag:  " + frame.getItemTriggerFlag());
        System.out.println("faces:         " + frame.getFaces());
        // getRawData may return null, which is printed as a size of 0.
        System.out.println("raw data size: " + (pixels == null ? 0 : pixels.remaining()));

        session.pause();
        session.destroy();
        licenceServer.stop();
    }
}
