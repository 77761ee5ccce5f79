/*
 * Runs TextureMovieEncoder under Robolectric against MediaCodec encoders registered for AVC video
 * and LATM audio whose process step copies input bytes to output unchanged. The tests listen
 * through the shared fields: each configured MediaFormat, each progress callback, and the
 * completion flag. Each test starts a recording, feeds frames through onFrameAvailable with 40 ms
 * sleeps, and stops. It then waits on the main looper for onComplete and checks formats,
 * timestamps and the written file. One test reaches the private computeViewport by reflection to
 * check the crop rectangles.
 */
package com.alraro.argear.encoder;

import static org.junit.Assert.*;

import android.graphics.RectF;
import android.media.AudioRecord;
import android.media.MediaFormat;

import com.alraro.argear.SessionTestSupport;
import com.alraro.argear.sdk.orientation.OrientationDetector.Orientation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * A list that takes concurrent writes, with a volatile flag beside it, lets callbacks made on
     * other threads publish to the test thread. Formats are kept in configuration order, and the
     * tests read index 0 as the video format.
     */
    final List<MediaFormat> configured = new CopyOnWriteArrayList<>();
    /**
     * Each progress entry holds three values: 1 or 0 for started, the presentation time in ms, and
     * the bytes written.
     */
    final List<long[]> progress = new CopyOnWriteArrayList<>();
    volatile boolean complete;
    /**
     * Every test writes the same cache file.
     */
    final File movie = new File(SessionTestSupport.context().getCacheDir(), "movie.mp4");

    /**
     * Registers both encoders before each test with 16384-byte buffers. Each one records its
     * configured format, so the tests can count the encoders created and read their sizes.
     */
    @Before
    public void encoders() {
        for (String mime : new String[]{"video/avc", "audio/mp4a-latm"}) {
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(16384, 16384,
                    new ShadowMediaCodec.CodecConfig.Codec() {
                        @Override public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                            out.put(in);
                        }

                        @Override public void onConfigured(MediaFormat format, android.view.Surface surface,
                                                           android.media.MediaCrypto crypto, int flags) {
                            configured.add(format);
                        }
                    }));
        }
    }

    /**
     * The callback is set before recording starts so that the first progress report, the started
     * one, is captured.
     */
    TextureMovieEncoder start(int orientation, boolean videoOnly) {
        TextureMovieEncoder encoder = new TextureMovieEncoder();
        encoder.setCallback(new TextureMovieEncoder.Callback() {
            @Override public void onProgress(boolean started, long presentationTimeMs, long bytesWritten) {
                progress.add(new long[]{started ? 1 : 0, presentationTimeMs, bytesWritten});
            }

            @Override public void onComplete() {
                complete = true;
            }
        });
        restart(encoder, orientation, videoOnly);
        return encoder;
    }

    /**
     * Asks for 720x1280 at 4000000 bit/s with the given orientation, then sets texture 5 as the
     * source for the frames that follow.
     */
    void restart(TextureMovieEncoder encoder, int orientation, boolean videoOnly) {
        encoder.startRecording2(new TextureMovieEncoder.EncoderConfig(movie, 720, 1280, 4000000, orientation,
                false, false, 0, videoOnly, null, null));
        encoder.setTextureId(5);
    }

    /**
     * The 40 ms sleeps space the frames about 40 ms apart in presentation time, and the tests'
     * timing checks rely on this.
     */
    void frames(TextureMovieEncoder encoder, int count) {
        for (int i = 0; i < count; i++) {
            encoder.onFrameAvailable(null);
            SessionTestSupport.sleep(40);
        }
    }

    /**
     * awaitMain idles the main looper while it waits, so a completion delivered there is seen.
     */
    void stop(TextureMovieEncoder encoder) {
        encoder.stopRecording();
        SessionTestSupport.awaitMain(() -> complete);
    }

    @Test
    public void recordWithSound() {
        TextureMovieEncoder encoder = start(Orientation.PORTRAIT.value, false);
        // Recording with sound configures two encoders, video then audio.
        assertEquals(2, configured.size());
        assertEquals(720, configured.get(0).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1280, configured.get(0).getInteger(MediaFormat.KEY_HEIGHT));
        assertNotNull(ReflectionHelpers.getField(encoder, "audioEncoder"));
        frames(encoder, 3);
        // Waits until the encoder has counted all three frames before stopping.
        SessionTestSupport.awaitMain(() -> encoder.getFrameCount() == 3);
        stop(encoder);

        // Entry 0 is the started report, entry 1 the first frame at time 0, and entry 3 the third
        // frame, at least two 40 ms gaps (80 ms) later.
        assertEquals(1, progress.get(0)[0]);
        assertEquals(0, progress.get(1)[0]);
        assertEquals(0, progress.get(1)[1]);
        assertTrue(progress.get(3)[1] >= 80);
        assertTrue(movie.length() > 0);
    }

    @Test
    public void recordingEndsWhenTheMicrophoneFails() {
        // Every microphone read fails. The test passes only if stopping still reaches onComplete
        // within awaitMain's five seconds.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInDirectBuffer(java.nio.ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
        TextureMovieEncoder encoder = start(Orientation.PORTRAIT.value, false);
        frames(encoder, 2);
        stop(encoder);
    }

    @Test
    public void recordVideoOnlyInLandscape() {
        TextureMovieEncoder encoder = start(Orientation.LANDSCAPE.value, true);
        // Video-only makes one encoder, and landscape swaps the 720x1280 request to 1280x720.
        assertEquals(1, configured.size());
        assertEquals(1280, configured.get(0).getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(720, configured.get(0).getInteger(MediaFormat.KEY_HEIGHT));
        assertNull(ReflectionHelpers.getField(encoder, "audioEncoder"));
        // A first column of 0 then 1 matches a 90-degree rotation about z in an OpenGL matrix,
        // where m[0] is the cosine and m[1] the sine.
        float[] rotation = ReflectionHelpers.getField(ReflectionHelpers.getField(encoder, "textureRenderer"), "mvpMatrix");
        assertEquals(0f, rotation[0], 1e-6f);
        assertEquals(1f, rotation[1], 1e-6f);
        frames(encoder, 2);
        stop(encoder);
    }

    @Test
    public void pauseShiftsLaterFramesBack() {
        TextureMovieEncoder encoder = start(Orientation.PORTRAIT.value, true);
        // a recording stopped while paused leaves no pause behind for the next one
        encoder.setPaused(true);
        stop(encoder);
        // Waits for the stopped recording to finish running before the same encoder is started
        // again.
        SessionTestSupport.awaitMain(() -> !encoder.isRunning());
        restart(encoder, Orientation.PORTRAIT.value, true);
        frames(encoder, 2);
        encoder.setPaused(true);
        SessionTestSupport.sleep(300);
        encoder.setPaused(false);
        frames(encoder, 2);
        SessionTestSupport.awaitMain(() -> encoder.getFrameCount() == 4);
        // about two 40 ms gaps, not the 300 ms pause
        assertTrue(encoder.getPresentationTimeMs() < 200);
        stop(encoder);
    }

    @Test
    public void viewportCrops() {
        // Ratio 0 keeps the whole frame. Ratio 1 on 1080x1920 keeps 1440 rows, cutting 240 from
        // each end (240 / 1920 = 0.125). Ratio 2 on 1920x1080 keeps a 1080 square, cutting (1920 -
        // 1080) / 2 = 420 columns each side (420 / 1920 = 0.21875). An unknown ratio (9) and a
        // zero width both keep the full rectangle.
        TextureMovieEncoder encoder = new TextureMovieEncoder();
        assertViewport(encoder, 1080, 1920, 0, 1080, 1920, new RectF(0, 0, 1, 1));
        assertViewport(encoder, 1080, 1920, 1, 1080, 1440, new RectF(0, 0.125f, 1, 0.875f));
        assertViewport(encoder, 1920, 1080, 2, 1080, 1080, new RectF(0.21875f, 0, 0.78125f, 1));
        assertViewport(encoder, 1080, 1920, 9, 1080, 1920, new RectF(0, 0, 1, 1));
        assertViewport(encoder, 0, 1920, 1, 0, 1920, new RectF(0, 0, 1, 1));
    }

    /**
     * Reads the width, height and normalised 0..1 rectangle that computeViewport returns, through
     * reflection by member name.
     */
    static void assertViewport(TextureMovieEncoder encoder, int width, int height, int ratio,
                               int cropWidth, int cropHeight, RectF rect) {
        Object viewport = ReflectionHelpers.callInstanceMethod(encoder, "computeViewport",
                ClassParameter.from(int.class, width), ClassParameter.from(int.class, height),
                ClassParameter.from(int.class, ratio));
        assertEquals(cropWidth, (int) ReflectionHelpers.getField(viewport, "width"));
        assertEquals(cropHeight, (int) ReflectionHelpers.getField(viewport, "height"));
        assertEquals(rect, ReflectionHelpers.getField(viewport, "viewport"));
    }
}
