/*
 * Tests how camera input reaches the stubbed engine, read back from static fields on
 * ShadowARGearSDK. The inputs are NV21 byte arrays, camera2 YUV_420_888 images with and without
 * row padding, texture ids with their size, face rectangles, and external face meshes projected to
 * view coordinates. yuvImage builds an in-memory Image whose planes hold constant values, so the
 * converted bytes can be checked plane by plane. Raw frames are expected to be taken only while
 * the session runs and only at the configured NV21 size.
 */
package com.alraro.argear;

import static org.junit.Assert.*;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.Image;
import android.util.Size;

import com.alraro.argear.session.ARGFrame;
import com.alraro.argear.session.ARGSession;
import com.alraro.argear.session.config.ARGInferenceConfig.Feature;
import com.alraro.stubs.engine.ShadowARGearSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameInputTest {

    /**
     * A YUV_420_888 image whose planes hold the values 1 (Y), 2 (U) and 3 (V), with rowStride
     * bytes a row: width and padding bytes of value 9.
     */
    static Image yuvImage(final int width, final int height, final int padding) {
        final Image.Plane[] planes = new Image.Plane[3];
        for (int i = 0; i < 3; i++) {
            // Chroma planes are half the width and half the height, so a 640 by 480 image has 320
            // by 240 chroma planes.
            final int w = i == 0 ? width : width / 2;
            final int h = i == 0 ? height : height / 2;
            final int rowStride = w + padding;
            // The last row carries no padding. For width 640 and padding 16, the Y plane is 656 ×
            // 479 + 640 = 314864 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(rowStride * (h - 1) + w);
            for (int b = 0; b < buffer.capacity(); b++) {
                // Bytes within a row's width get the plane's value, 1, 2 or 3, and the padding
                // after them gets 9.
                buffer.put(b, (byte) (b % rowStride < w ? i + 1 : 9));
            }
            planes[i] = new Image.Plane() {
                @Override public int getRowStride() { return rowStride; }
                // A pixel stride of 1 makes the chroma planes planar rather than interleaved.
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Rect getCropRect() { return new Rect(0, 0, width, height); }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    @Test
    public void rawFramesTakenOnlyWhileRunningAndWhole() throws Exception {
        ARGSession session = SessionTestSupport.startSession(null);
        // The session has not been configured or resumed, so this full-size frame does not reach
        // the engine.
        session.feedRawData(new byte[640 * 480 * 3 / 2]);
        assertNull(ShadowARGearSDK.frame);

        session.setCameraConfig(new com.alraro.argear.session.config.ARGCameraConfig(640, 480, true, 270, 60f, 45f, 30f));
        session.resume();
        // 640 × 480 bytes is only the luma, and a frame short of 460800 bytes is not passed on.
        session.feedRawData(new byte[640 * 480]);
        assertNull(ShadowARGearSDK.frame);
        session.feedRawData(new byte[640 * 480 * 3 / 2]);
        assertEquals(640 * 480 * 3 / 2, ShadowARGearSDK.frame.length);
        assertEquals(ImageFormat.NV21, ShadowARGearSDK.frameFormat);

        session.pause();
        // After pause this frame is not taken, and the engine still holds the earlier 460800-byte
        // frame.
        session.feedRawData(new byte[640 * 480 * 3 / 2 + 1]);
        assertEquals(640 * 480 * 3 / 2, ShadowARGearSDK.frame.length);
    }

    @Test
    public void camera2ImagesBecomePlanarBytesWithAndWithoutRowPadding() throws Exception {
        ARGSession session = SessionTestSupport.startRunningSession();
        for (int padding : new int[]{0, 16}) {
            ShadowARGearSDK.frame = null;
            session.feedRawData(yuvImage(640, 480, padding));
            byte[] bytes = ShadowARGearSDK.frame;
            // The converted frame is 614400 bytes, twice the luma size. Y spans 0 to 307199, U
            // spans 307200 to 383999, and V starts at 460800 and ends at 537599. The first and
            // last byte of each span are checked for the plane's value.
            assertEquals(640 * 480 * 2, bytes.length);
            assertEquals(1, bytes[0]);
            assertEquals(1, bytes[640 * 480 - 1]);
            assertEquals(2, bytes[640 * 480]);
            assertEquals(2, bytes[640 * 480 * 5 / 4 - 1]);
            assertEquals(3, bytes[640 * 480 * 3 / 2]);
            assertEquals(3, bytes[640 * 480 * 7 / 4 - 1]);
        }
    }

    @Test
    public void textureFramesCarryTheirSize() throws Exception {
        ARGSession session = SessionTestSupport.startRunningSession();
        session.feedTexture(7, new Size(1280, 720));
        assertArrayEquals(new int[]{7, 1280, 720}, ShadowARGearSDK.texture);
    }

    @Test
    public void faceRectanglesBecomeTheEnginesFaces() throws Exception {
        ARGSession session = SessionTestSupport.startRunningSession();
        Camera.Face[] faces = new Camera.Face[6];
        for (int i = 0; i < faces.length; i++) {
            faces[i] = new Camera.Face();
            faces[i].rect = new Rect(i, 10, i + 100, 110);
        }
        session.updateFaceRects(faces);
        // Six camera faces give five engine faces. The fifth, index 4, keeps its rect as left 4,
        // top 10, right 104, bottom 110.
        assertEquals(5, ShadowARGearSDK.faceCount);
        assertArrayEquals(new int[]{4, 10, 104, 110}, ShadowARGearSDK.faceRects[4]);

        // The array form takes a width, here 640, and rects of four ints each; both rects pass
        // through unchanged.
        session.updateFaceRects(640, new int[][]{{1, 2, 3, 4}, {5, 6, 7, 8}});
        assertEquals(2, ShadowARGearSDK.faceCount);
        assertArrayEquals(new int[]{5, 6, 7, 8}, ShadowARGearSDK.faceRects[1]);
    }

    @Test
    public void externalLandmarksAreProjectedToTheView() throws Exception {
        ARGSession session = SessionTestSupport.startRunningSession(Feature.FACE_TRACKING);
        SessionTestSupport.storeValidLicence();
        float[] identity = SessionTestSupport.identity();
        // The buffer has room for 455 vertices of x, y and z, all zero except vertex 8.
        FloatBuffer mesh = FloatBuffer.allocate(455 * 3);
        mesh.put(8 * 3, -1f).put(8 * 3 + 1, 1f);   // vertex 8 is landmark 27

        // before a surface size nothing is transformed
        session.applyAdditionalFaceInfo(Collections.singletonList(mesh), Collections.singletonList(identity), identity, identity);
        // Landmark 27's x is still 0, not anything taken from the mesh's -1.
        assertEquals(0f, ShadowARGearSDK.landmarks[0][27 * 2], 0f);

        ARGFrame frame = session.drawFrame(null, 720, 1280);
        session.applyAdditionalFaceInfo(Collections.singletonList(mesh), Collections.singletonList(identity), identity, identity);
        float[] landmarks = frame.getFaces().get(0).getLandmark();
        // The 136 floats are 68 landmarks as x, y pairs.
        assertEquals(136, landmarks.length);
        // the view's centre; the 960 pixel wide preview overflows the 720 pixel view by 120 a side
        assertEquals(0.5f, landmarks[0], 1e-6f);
        assertEquals(0.5f, landmarks[1], 1e-6f);
        // Vertex 8, at x -1 and y 1, comes out at x 120 / 960 = 0.125 and y 0.
        assertEquals(120f / 960f, landmarks[27 * 2], 1e-6f);
        assertEquals(0f, landmarks[27 * 2 + 1], 1e-6f);
    }
}
