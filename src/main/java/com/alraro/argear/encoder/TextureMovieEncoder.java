package com.alraro.argear.encoder;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.media.MediaMuxer;
import android.opengl.EGLContext;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.alraro.argear.sdk.log.Logger;
import com.alraro.argear.sdk.log.SdkConfig;
import com.alraro.argear.sdk.orientation.OrientationDetector;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Encodes a movie from frames rendered from a texture.
 * <p/>
 * The object wraps an encoder running on a dedicated thread.  The various control messages
 * may be sent from arbitrary threads.  The encoder thread manages both sides of the
 * video encoder (feeding and draining).
 * <p/>
 * To use:
 * <ul>
 * <li>create TextureMovieEncoder object
 * <li>create an EncoderConfig
 * <li>call startRecording2() (creates a new thread)
 * <li>call setTextureId() with the texture object that receives frames
 * <li>call onFrameAvailable() for each frame
 * <li>call stopRecording() when done
 * </ul>
 */
public class TextureMovieEncoder implements Runnable, MuxerWrapper.MuxerListener {

    /**
     * Guards running, ready and handler between caller threads and the encoder thread.
     */
    private Object startLock = new Object();
    private boolean ready;
    private boolean running;
    private volatile EncoderHandler handler;

    public interface Callback {
        void onProgress(boolean started, long presentationTimeMs, long bytesWritten);
        void onComplete();
    }

    private Callback callback;

    /**
     * Lets startRecording2() block until handleStartRecording() has built the encoders.
     */
    private Object recordingLock = new Object();
    private boolean recordingStarted = false;
    private VideoEncoder videoEncoder;
    private AudioEncoderCore audioEncoder;
    private MuxerWrapper muxer;
    private EglCore eglCore;
    private EglWindowSurface windowSurface;
    private TextureRenderer textureRenderer;
    /**
     * True only until prepareEncoder() has sent the first progress callback. That callback is the
     * only one reporting started = true.
     */
    private boolean started = false;

    private long videoBytes;
    private int frameCount;
    private long presentationTimeMs;
    private long lastFrameTimeMs;
    /**
     * Pause and resume times in nanoseconds on the shifted timeline, using the same scheme as
     * AudioEncoderCore.
     */
    private List<Long> pauseTimestamps = new ArrayList<Long>();
    private List<Long> resumeTimestamps = new ArrayList<Long>();
    private boolean pauseMarked;
    private long lastTimestampNs;
    private Bitmap overlayBitmap = null;
    private long startTimeNs;

    private int textureId;

    float[] texMatrix = new float[16];

    /**
     * Encoder configuration.
     * <p/>
     * Object is immutable, which means we can safely pass it between threads without
     * explicit synchronization (and don't need to worry about it getting tweaked out from
     * under us).
     */
    public static class EncoderConfig {
        final File outputFile;
        final int width;
        final int height;
        final int bitRate;
        final int orientation;
        final boolean flipHorizontal;
        final boolean flipVertical;
        final int aspectRatio;
        final boolean videoOnly;
        final EGLContext eglContext;
        final Surface surface;

        public EncoderConfig(File outputFile, int width, int height, int bitRate,
                             int orientation, boolean flipHorizontal, boolean flipVertical, int aspectRatio,
                             boolean videoOnly,
                             EGLContext eglContext, Surface surface) {
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.orientation = orientation;
            this.flipHorizontal = flipHorizontal;
            this.flipVertical = flipVertical;
            this.aspectRatio = aspectRatio;
            this.videoOnly = videoOnly;

            this.eglContext = eglContext;
            this.surface = surface;
        }

        @Override
        public String toString() {
            return "EncoderConfig: " + width + "x" + height + " @" + bitRate +
                    " to '" + outputFile.toString() + "' ctxt=" + eglContext;
        }
    }

    /**
     * Tells the video recorder to start recording.  (Call from non-encoder thread.)
     * <p/>
     * Creates a new thread, which will create an encoder using the provided configuration.
     * <p/>
     * Returns after the recorder thread has prepared the encoder.
     */
    public void startRecording2(EncoderConfig config) {
        Log.d("TextureMovieEncoder", "Encoder: startRecording()");
        // The wait loop tolerates spurious wakeups and interrupts. It exits only once run() has
        // created the handler and set ready.
        synchronized (startLock) {
            if (running) {
                Log.w("TextureMovieEncoder", "Encoder thread already running");
                return;
            }
            running = true;
            started = true;
            // Reset before the thread starts, so the wait below blocks until this session's
            // encoders exist.
            recordingStarted = false;
            new Thread(this, "TextureMovieEncoder").start();
            while (!ready) {
                try {
                    startLock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }

        // The handler is non-null here because ready was set only after it was created.
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_START_RECORDING, config));

        synchronized (recordingLock) {
            while (!recordingStarted) {
                try {
                    recordingLock.wait();
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        }
    }

    /**
     * Tells the video recorder to stop recording.  (Call from non-encoder thread.)
     * <p/>
     * Returns immediately; the encoder/muxer may not yet be finished creating the movie.
     */
    public void stopRecording() {
        if (running && handler != null) {
            pauseTimestamps.clear();
            resumeTimestamps.clear();
            pauseMarked = false;
            // STOP is queued ahead of QUIT, so the looper handles the stop before it exits.
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_STOP_RECORDING));
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_QUIT));
            // We don't know when these will actually finish (or even start).  We don't want to
            // delay the calling thread though, so we return immediately.
        }
    }

    public boolean isRunning() {
        synchronized (startLock) {
            return running;
        }
    }

    public void setPaused(boolean paused) {
        if (running) {
            synchronized (startLock) {
                if (audioEncoder != null) {
                    audioEncoder.setPaused(paused);
                }
                // Stores the last frame timestamp, which is already shifted, as the pause point.
                // Only the first call of each pause records one.
                if (paused && !pauseMarked) {
                    pauseTimestamps.add(lastTimestampNs);
                    pauseMarked = true;
                }
                muxer.setPaused(paused);
            }
        }
    }

    /**
     * Tells the video recorder what texture name to use.  (Call from non-encoder thread.)
     */
    public void setTextureId(int id) {
        synchronized (startLock) {
            if (!ready) {
                return;
            }
        }
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SET_TEXTURE_ID, id, 0, null));
    }

    /**
     * Tells the video recorder that a new frame image is available.  (Call from non-encoder thread.)
     * <p/>
     * This function sends a message and returns immediately.
     */
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (startLock) {
            if (!ready) {
                return;
            }
        }

        // Frames are always sent with an identity transform; the SurfaceTexture's own matrix and
        // timestamp are not used.
        Matrix.setIdentityM(texMatrix, 0);
        long timestamp = System.nanoTime();
        // Shifts timestamps over pauses: the first frame after a resume lands 50 ns after the
        // pause point, and later frames keep their spacing from the resume time.
        if (pauseMarked && !pauseTimestamps.isEmpty()) {
            pauseMarked = false;
            resumeTimestamps.add(timestamp);
            long lastPauseTs = pauseTimestamps.get(pauseTimestamps.size() - 1);
            timestamp = lastPauseTs + 50;
        } else if (!pauseMarked && !resumeTimestamps.isEmpty()) {
            long lastPauseTs = pauseTimestamps.get(pauseTimestamps.size() - 1);
            timestamp = lastPauseTs + timestamp - resumeTimestamps.get(resumeTimestamps.size() - 1);
        }

        if (timestamp == 0) {
            // frames with a zero timestamp are dropped
            Log.w("TextureMovieEncoder", "HEY: got SurfaceTexture with timestamp of zero");
            return;
        }

        lastTimestampNs = timestamp;

        // A Message carries only two ints, so the 64-bit timestamp is split: arg1 holds the high
        // 32 bits and arg2 the low 32 bits.
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_FRAME_AVAILABLE,
                (int) (timestamp >> 32), (int) timestamp, texMatrix));
    }

    /**
     * Encoder thread entry point.  Establishes Looper/Handler and waits for messages.
     * <p/>
     *
     * @see Thread#run()
     */
    @Override
    public void run() {
        // Establish a Looper for this thread, and define a Handler for it.
        Looper.prepare();
        // Looper.prepare() must come first, because the handler binds to this thread's looper.
        synchronized (startLock) {
            handler = new EncoderHandler(this);
            ready = true;
            startLock.notify(); // signal startRecording2()
        }

        Looper.loop();

        Log.d("TextureMovieEncoder", "Encoder thread exiting");
        // Reset after the looper quits, so a later startRecording2() can start a new thread.
        synchronized (startLock) {
            running = false;
            ready = false;
            handler = null;
        }
    }


    /**
     * Handles encoder state change requests.  The handler is created on the encoder thread.
     */
    private static class EncoderHandler extends Handler {
        public static final int MSG_START_RECORDING = 0;
        public static final int MSG_STOP_RECORDING = 1;
        public static final int MSG_FRAME_AVAILABLE = 2;
        public static final int MSG_SET_TEXTURE_ID = 3;
        public static final int MSG_QUIT = 5;

        // ----- accessed exclusively by encoder thread -----
        private WeakReference<TextureMovieEncoder> encoderRef;

        public EncoderHandler(TextureMovieEncoder encoder) {
            encoderRef = new WeakReference<TextureMovieEncoder>(encoder);
        }

        @Override  // runs on encoder thread
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object obj = msg.obj;

            TextureMovieEncoder encoder = encoderRef.get();
            if (encoder == null) {
                Log.w("TextureMovieEncoder", "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_START_RECORDING:
                    encoder.handleStartRecording((EncoderConfig) obj);
                    break;
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecording();
                    break;
                case MSG_FRAME_AVAILABLE:
                    // Frames still queued after a stop request are skipped, so the stop is not
                    // delayed by rendering.
                    if (!hasMessages(MSG_STOP_RECORDING)) {
                        // The low word is masked to prevent sign extension. Without the mask, an
                        // arg2 of 0x80000000 would fill the high 32 bits with ones.
                        long timestamp = (((long) msg.arg1) << 32) |
                                (((long) msg.arg2) & 0xffffffffL);
                        encoder.handleFrameAvailable((float[]) obj, timestamp);
                    } else if (SdkConfig.isDebugEnabled()) {
                        // skip the frame
                        Logger.debug("TextureMovieEncoder", "skip frame due to stopping record");
                    }
                    break;
                case MSG_SET_TEXTURE_ID:
                    encoder.handleSetTexture(msg.arg1);
                    break;
                case MSG_QUIT:
                    Looper.myLooper().quit();
                    break;
                default:
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    /**
     * Starts recording.
     */
    private void handleStartRecording(EncoderConfig config) {
        Log.d("TextureMovieEncoder", "handleStartRecording " + config);
        frameCount = 0;
        presentationTimeMs = 0l;
        videoBytes = 0l;

        prepareEncoder(config.eglContext, config.width, config.height, config.bitRate, config.orientation,
                config.flipHorizontal, config.flipVertical, config.aspectRatio, config.videoOnly, config.outputFile, config.surface);
        // Taken after the encoders are prepared. Video presentation times and audio timestamps are
        // both measured from here.
        startTimeNs = System.nanoTime();
        synchronized (recordingLock) {
            recordingStarted = true;
            // startRecording2() may return before the audio thread has started.
            recordingLock.notify();
        }
        if (audioEncoder != null) {
            audioEncoder.startRecording(startTimeNs);
        }
    }

    /**
     * Handles notification of an available frame.
     * <p/>
     * The video encoder is drained, then the texture is rendered onto the encoder's input surface.
     *
     * @param transform   The texture transform.
     * @param timestampNs The frame's timestamp.
     */
    private void handleFrameAvailable(float[] transform, long timestampNs) {
        // Accumulates the wall-clock gaps between frames. The first frame of a session reports 0,
        // so a stale lastFrameTimeMs is ignored. Frames at 1000, 1033 and 1066 ms report 0, 33 and
        // 66.
        long currentTime = TimeUnit.NANOSECONDS.toMillis(timestampNs);
        long deltaMs = currentTime - lastFrameTimeMs;

        int encodedBytes = 0;
        // Draining before drawing keeps the encoder's output from backing up.
        if (muxer.started) {
            synchronized (muxer.lock) {
                encodedBytes = videoEncoder.drainEncoder(false);
            }
        } else {
            encodedBytes = videoEncoder.drainEncoder(false);
        }
        if (encodedBytes >= 0) {
            videoBytes += encodedBytes;
        }

        textureRenderer.drawFrame(textureId, transform);

        if (frameCount == 0) {
            presentationTimeMs = 0;
        } else {
            presentationTimeMs += deltaMs;
        }
        frameCount++;
        lastFrameTimeMs = currentTime;
        // EGL presentation time is given in nanoseconds relative to the session start.
        windowSurface.setPresentationTime(timestampNs - startTimeNs);
        windowSurface.swapBuffers();

        if (callback != null) {
            if (audioEncoder != null) {
                callback.onProgress(started, presentationTimeMs, videoBytes + audioEncoder.getEncodedBytes());
            } else {
                callback.onProgress(started, presentationTimeMs, videoBytes);
            }
        }
    }

    /**
     * Handles a request to stop recording.
     */
    private void handleStopRecording() {
        // Only sets a flag. The audio thread sends its own EOS and releases its encoder on its own
        // thread.
        if (audioEncoder != null) {
            audioEncoder.stopRecording();
        }

        Log.d("TextureMovieEncoder", "handleStopRecording");
        // Drains with endOfStream set before the surface and EGL context are torn down.
        int encodedBytes = videoEncoder.drainEncoder(true);
        if (encodedBytes >= 0) {
            videoBytes += encodedBytes;
        }

        releaseEncoder();

        if (callback != null) {
            if (audioEncoder != null) {
                callback.onProgress(started, presentationTimeMs, videoBytes + audioEncoder.getEncodedBytes());
            } else {
                callback.onProgress(started, presentationTimeMs, videoBytes);
            }
        }
    }

    private void handleSetTexture(int id) {
        textureId = id;
    }


    /**
     * Prepares the video encoder, muxer, and an EGL surface on input.
     *
     * @param sharedContext       The EGL context to share
     * @param width               The width of the video
     * @param height              The height of the video
     * @param bitRate             The bit rate of the video
     * @param orientation         The orientation of the video
     * @param flipHorizontal      The flag if horizontal flipped
     * @param flipVertical        The flag if vertical flipped
     * @param aspectRatio         The ratio of the video
     * @param videoOnly           The flag If only video
     * @param outputFile          The dest file
     * @param surface             The surface handed to the video encoder
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void prepareEncoder(EGLContext sharedContext,
                                int width,
                                int height,
                                int bitRate,
                                int orientation,
                                boolean flipHorizontal,
                                boolean flipVertical,
                                int aspectRatio,
                                boolean videoOnly,
                                File outputFile,
                                Surface surface) {

        if (SdkConfig.isDebugEnabled()) {
            Logger.debug("TextureMovieEncoder", "prepareEncoder : input(" + width + ", " + height + ")");
        }

        // The crop is computed from the unrotated input size. Width and height are then swapped
        // below for the ±90° orientations.
        Viewport viewport = computeViewport(width, height, aspectRatio);
        // This local matrix shadows the field; it holds the flips and rotation for the renderer.
        float[] texMatrix = new float[16];

        if (SdkConfig.isDebugEnabled()) {
            Logger.debug("TextureMovieEncoder", "prepareEncoder orientation: " + orientation + ", ratio:" + aspectRatio + " (" + width + ", " + height + ")");
        }

        Matrix.setIdentityM(texMatrix, 0);
        if (flipHorizontal) {
            Matrix.scaleM(texMatrix, 0, -1, 1, 1);
        }
        if (flipVertical) {
            Matrix.scaleM(texMatrix, 0, 1, -1, 1);
        }

        if (orientation == OrientationDetector.Orientation.PORTRAIT.value) {
            width = viewport.getWidth();
            height = viewport.getHeight();
        } else if (orientation == OrientationDetector.Orientation.REVERSED_PORTRAIT.value) {
            Matrix.rotateM(texMatrix, 0, 180f, 0f, 0f, 1f);
            width = viewport.getWidth();
            height = viewport.getHeight();
        } else if (orientation == OrientationDetector.Orientation.REVERSED_LANDSCAPE.value) {
            Matrix.rotateM(texMatrix, 0, -90f, 0f, 0f, 1f);
            width = viewport.getHeight();
            height = viewport.getWidth();
        } else {
            Matrix.rotateM(texMatrix, 0, 90f, 0f, 0f, 1f);
            width = viewport.getHeight();
            height = viewport.getWidth();
        }

        // Tells the muxer how many tracks to expect.
        int tracks = videoOnly ? 1 : 2;

        // Create the muxer; tracks are added once the encoders report their output formats.

        try {
            muxer = new MuxerWrapper(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4, tracks, this);
            videoEncoder = new VideoEncoder(width, height, bitRate, muxer, surface);
            if (!videoOnly) {
                audioEncoder = new AudioEncoderCore(muxer);
            } else {
                audioEncoder = null;
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }

        eglCore = new EglCore(sharedContext, 3);
        windowSurface = new EglWindowSurface(eglCore, videoEncoder.getInputSurface(), true);
        windowSurface.makeCurrent();

        GlTexture texture = new GlTexture(GlTexture.TextureTarget.TEXTURE_2D, width, height, false);
        textureRenderer = new TextureRenderer(texture, texMatrix, viewport.getViewport());
        textureRenderer.init();
        // The overlay is applied only here, so it must be set before recording starts.
        if (overlayBitmap != null) {
            textureRenderer.setOverlayBitmap(overlayBitmap);
        }

        if (started) {
            if (callback != null) {
                if (audioEncoder != null) {
                    callback.onProgress(started, presentationTimeMs, videoBytes + audioEncoder.getEncodedBytes());
                } else {
                    callback.onProgress(started, presentationTimeMs, videoBytes);
                }
            }
            started = false;
        }

    }

    private Viewport computeViewport(int width, int height, int ratio) {
        // Non-positive sizes and unknown ratio codes fall back to the full frame.
        if (width <= 0 || height <= 0) {
            return new Viewport(width, height);
        }

        int ratio_width;
        int ratio_height;

        // Ratio codes: 0 is 9:16, 1 is 3:4, 2 is 1:1 (width:height).
        if (ratio == 0) {
            ratio_width = 9;
            ratio_height = 16;
        } else if (ratio == 1) {
            ratio_width = 3;
            ratio_height = 4;
        } else if (ratio == 2) {
            ratio_width = 1;
            ratio_height = 1;
        } else {
            return new Viewport(width, height);
        }

        // Fits the largest centered crop of the requested ratio. Example: 1080x1920 with ratio 1
        // gives (1920/4)*3 = 1440, which is wider than 1080, so the crop is 1080x1440 at y = 240.
        // The normalized rect is (0, 0.125, 1, 0.875). Integer division truncates before
        // multiplying.
        int view_width = (height / ratio_height) * ratio_width;
        int view_height;

        if (view_width > width) {
            view_height = (width / ratio_width) * ratio_height;
            view_width = width;
        } else {
            view_height = height;
        }

        int x = 0;
        float adjust_ratio = 0.5f;
        if (width > view_width) {
            x = (int) ((width - view_width) * adjust_ratio);
        } else {
            view_width = width;
        }

        int y = 0;
        if (height > view_height) {
            y = (int) ((height - view_height) * adjust_ratio);
        } else {
            view_height = height;
        }

        RectF rectF = new RectF(
                (float) x / width,
                (float) y / height,
                (float) x / width + (float) view_width / width,
                (float) y / height + (float) view_height / height);

        return new Viewport(view_width, view_height, rectF);
    }

    /**
     * Releases encoder resources.
     */
    private void releaseEncoder() {
        // The window surface is released before the EGL core that owns it.
        videoEncoder.releaseEncoder();

        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (textureRenderer != null) {
            textureRenderer.release(false);
            textureRenderer = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }

    @Override
    public void onMuxerFinished() {
        if (callback != null) {
            callback.onComplete();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public long getPresentationTimeMs() {
        return presentationTimeMs;
    }

    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    /**
     * Crop size in pixels plus a rect in 0–1 texture coordinates; the default rect covers the
     * whole frame.
     */
    private class Viewport {
        private final int width;
        private final int height;
        private final RectF viewport;

        Viewport(int width, int height) {
            this.width = width;
            this.height = height;
            viewport = new RectF(0, 0, 1, 1);
        }

        Viewport(int width, int height, RectF viewport) {
            this.width = width;
            this.height = height;
            this.viewport = viewport;
        }

        int getWidth() {
            return width;
        }

        int getHeight() {
            return height;
        }

        RectF getViewport() {
            return viewport;
        }
    }
}
