/*
 * Wraps a native face-tracking and effects engine behind one process-wide object that loads the
 * engine library and copies and unzips the bundled resources. It checks a decrypted authorization
 * record for expiry and package name, then passes camera frames, face rectangles or landmarks to
 * the native tracker and draws each frame through an ARGearRenderer. Call createEngine first; most
 * other methods do nothing until it finishes, and frames are accepted only after resumeEngine has
 * set the running flag and resources have unpacked. Items and filters are unzipped on a background
 * AsyncTask and applied on its completion. The native side calls static methods here to create,
 * run and release inference models kept in a shared map.
 */
package com.alraro.argear.sdk;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.Image;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.alraro.argear.exceptions.InvalidContentsException;
import com.alraro.argear.exceptions.NetworkException;
import com.alraro.argear.exceptions.SignedUrlGenerationException;
import com.alraro.argear.sdk.auth.AuthClient;
import com.alraro.argear.sdk.auth.AuthResponse;
import com.alraro.argear.sdk.geometry.BodyPoseEstimator;
import com.alraro.argear.sdk.geometry.FaceDetector;
import com.alraro.argear.sdk.geometry.FaceTracker;
import com.alraro.argear.sdk.geometry.HandPalmDetector;
import com.alraro.argear.sdk.geometry.HandTracker;
import com.alraro.argear.sdk.geometry.ImageSegmenter;
import com.alraro.argear.sdk.geometry.InferenceModel;
import com.alraro.argear.sdk.log.Logger;
import com.alraro.argear.sdk.log.SdkConfig;
import com.alraro.argear.sdk.resource.ResourceInfo;
import com.alraro.argear.sdk.utils.CipherUtils;
import com.alraro.argear.sdk.utils.FileUtils;
import com.alraro.argear.sdk.utils.KeyUtils;
import com.alraro.argear.sdk.utils.PasswordUtils;
import com.alraro.argear.session.ARGAuth;
import com.alraro.argear.session.ARGContents;
import com.alraro.argear.session.ARGFace;
import com.alraro.argear.session.ARGSegmentation;
import com.alraro.argear.session.ARGSession;
import com.alraro.argear.session.config.ARGCameraConfig;
import com.alraro.argear.session.config.ARGConfig;
import com.alraro.argear.session.config.ARGInferenceConfig;
import com.alraro.blendshape.ARGearBS;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, built lazily by SingletonHolder, so every field here is shared by the
 * instance methods and the static callbacks that the native side invokes.
 */
public class ARGearSDK {

    /**
     * Preview width and height copied from the last camera config; onDrawFrame, getBlendShapes and
     * transformLandmarks read them, and both stay 0 until applyCameraConfig runs.
     */
    public int[] previewSize = new int[2];
    private boolean frontFacing;

    private int activeFaceIndex = -1;

    /**
     * Set only at the end of createEngine and cleared by destroyEngine; almost every public entry
     * point returns early while it is false.
     */
    private boolean engineCreated;
    /**
     * True between startRendering and stopRendering; drawing and frame feeding both require it
     * together with resourcesReady.
     */
    private boolean running = false;

    private ARGearRenderer renderer;

    private String apiUrl = "";
    private String apiKey = "";
    private String secretKey = "";

    private String authKey = "";
    /**
     * Becomes true the first time checkAuth passes, and nothing shown sets it back to false;
     * getFaces and getSegmentation return null until then.
     */
    private boolean authenticated = false;
    private boolean initialized = false;

    private final String TAG = ARGearSDK.class.getSimpleName();

    /**
     * A 4096-byte direct buffer allocated in init and used by unzipResource as its copy buffer, so
     * init must run before any unzip.
     */
    private ByteBuffer directBuffer;

    private Context context;

    /**
     * Set only after every bundled archive has unpacked and initFaceInfo has run; it gates
     * onDrawFrame and all the feed methods.
     */
    private boolean resourcesReady = false;

    // engine tracking information
    private TrackerConfig trackerConfig = new TrackerConfig();

    /**
     * Java-side mirror of the option bit mask sent to the native SetOption; setOption decodes each
     * bit into one of the booleans. The defaults match a mask of 1, which has only face tracking
     * on.
     */
    public class OptionState {
        public int options = 1;
        public int mode = 0;

        public boolean faceTracking = true;
        public boolean option2Enabled = false;
        public boolean segmentationHalf = false;
        public boolean option8Enabled = false;
        public boolean option16Enabled = false;
    }

    private OptionState options = new OptionState();

    /**
     * Passed to the native renderFrame on every drawn frame; it starts true and onDrawFrame
     * overwrites it with each new auth check.
     */
    private boolean authValid = true; // renderFrame

    /**
     * Guards the face getters below, which return null or false while it is off.
     */
    private boolean faceDataEnabled = true;

    // deep learning processes by key
    private Map<String, InferenceModel> dlProcesses = new HashMap<>();

    // Source vertex indices for the 68 output landmark points
    private static final int[] LANDMARK_INDICES = {
            162, 127, 234,  93, 132,
            172, 150, 176, 152, 400,
            379, 397, 361, 323, 454,

            356, 389,  70,  63, 105,
            66, 107, 336, 296, 334,

            293, 300,   8,   6, 195,
            4, 129,  98,   2, 327,

            358,  33, 160, 158, 133,
            153, 144, 362, 385, 387,

            263, 373, 380,  61,  40,
            37,  0, 267, 270, 291,
            321, 314,  17,  84,  91,
            62,  41,  12, 271, 292,
            403, 15, 179,
    };

    /**
     * Paths of the items and filters in use. The next apply deletes their unzipped cache folders,
     * and logSaveEvent reports them.
     */
    private List<String> appliedItems = new ArrayList<>();
    private List<String> appliedFilters = new ArrayList<>();

    /**
     * RGBA read-back buffer of resultWidth × resultHeight × 4 bytes, reallocated by
     * readResultBuffer only when the result framebuffer changes size.
     */
    private ByteBuffer resultBuffer = null;

    private int framebufferId = 0;

    private int resultWidth = 0;
    private int resultHeight = 0;

    //blendshape
    private ARGearBS[] blendShapeModels = new ARGearBS[getMaxFaceDetectionNum()];

    /**
     * Both are refreshed on each drawn frame. The segmentation texture is reset to 0 whenever half
     * segmentation is off.
     */
    private int outputTextureId = 0;
    private int segmentationTextureId = 0;

    private List<ARGFace> faces;
    private ARGSegmentation segmentation;

    /**
     * Allocated lazily as one row per trackable face, each with 68 x,y pairs (136 floats), and
     * reused by every feedLandmarks call.
     */
    private float[][] landmarkBuffer = null;

    static {
        // Runs when the class initializes, before SingletonHolder builds the instance, so native
        // calls in field initializers such as the blend-shape array size already have the library.
        System.loadLibrary("argear");
    }

    ///
    // native methode
    ///
    private native boolean feedTexture(int textureID, int width, int height);
    private native boolean feedRawData(byte[] data, int format);
    private native boolean feedCamera2RawData(byte[] data, int pixelFormat);
    /**
     * Native face limit. It sizes blendShapeModels, the faces list, landmarkBuffer and
     * TrackerConfig.maxNumFaces, so all of these agree.
     */
    private native int getMaxFaceDetectionNum();

    private native void initFaceInfo(String path);
    private native void feedFaceRects(int trackedFaceNum, int[][] rects);
    private native void feedFaceRects2(int trackedFaceNum, int[][] rects);
    /**
     * The third argument is the renderer pixel format, passed as flags by feedLandmarks.
     */
    private native void feedFaceLandmarks(int faceCount, float[][] shapes, int flags);
    private native void debugMode(boolean set);
    private native float[] getFaceLandmarks(int faceIdx);
    private native float[] getFaceExtendLandmarks(int faceIdx);
    private native float[] getFace3DLandmarks(int faceIdx);
    private native float[] getFaceAxesProjected(int faceIdx);
    private native float[] getFaceRectProjected(int faceIdx);
    private native float[] getFaceAngle(int faceIdx);
    private native int getTrackedFaceNum();
    private native boolean getFaceValidation(int faceIdx);
    private native double[] getRotationMat(int faceIdx);
    private native double[] getTranslationVec(int faceIdx);
    private native int[] getTriggerInform(int faceIdx);
    public native boolean cropFaceImg(String imgPath, String savePath);
    private native float[] getFaceLandmarkFromImg(String path);
    private native int setConfig(TrackerConfig config);
    /**
     * The flag passed is authValid, the result of the latest auth check.
     */
    private native boolean renderFrame(boolean isValid);
    private native boolean renderResultFrame(int rotation, boolean flipHorizontal, boolean flipVertical);
    private native void resetinfo();
    /**
     * Takes the raw bit mask and mode that setOption also stores in OptionState.
     */
    private native void SetOption(int option, int mode);
    private native void ResetOption(int option, int mode);

    // for config texture id of RenderToTexture output
    private static native void setDLInfo(int width, int height, int channel, String DLKey, boolean running);
    /**
     * Called from DoTFLiteProcess for every model except segmentation, with the model's output
     * points and the texture the native side supplied.
     */
    private static native void feedDLResults(String key, int textureID, int resultCount, float[][] results);
    /**
     * Receives the segmentation model's output texture; DoTFLiteProcess calls it only for non-zero
     * ids.
     */
    private static native void setTFoutTextureID(int textureID);


    /**
     * The holder class is initialized on the first call, and JVM class initialization makes that
     * creation happen once even when several threads call at the same time.
     */
    @NonNull
    public static ARGearSDK getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final ARGearSDK INSTANCE = new ARGearSDK();
    }

    private ARGearSDK() {}

    /**
     * The steps run in order: store keys, start an async device registration, set up SdkConfig,
     * init buffers and faces, apply features, build the renderer, and unpack resources.
     * prepareResources throws a RuntimeException on failure before engineCreated is set, so a
     * failed call can be retried. A second call after success returns at once, and a failed auth
     * check is only logged.
     */
    public void createEngine(@NonNull Context context, @NonNull ARGConfig config, @Nullable Set<ARGInferenceConfig.Feature> features) {
        if (engineCreated) {
            return;
        }
        this.context = context;

        apiUrl = config.apiUrl;
        apiKey = config.apiKey;
        secretKey = config.secretKey;
        authKey = config.authKey;
        // With a null callback, the result is only the stored authorization info written when the
        // server answers; createEngine does not wait for it.
        registerDevice(null);

        SdkConfig.init(context, SdkConfig.BuildType.COMMON, false);

        // Must come before prepareResources, because unzipResource uses directBuffer and the
        // FileUtils directories set up here.
        init(context);

        // Runs before the renderer is built so the renderer receives the new mask; with null
        // features the default mask of 1 stays.
        applyFeatures(features);

        renderer = new ARGearRenderer(context, options.options);

        prepareResources();

        debugMode(false);

        Logger.debug(TAG, "---- createEngine ");

        engineCreated = true;

        // clear all deep learning processes
        dlProcesses.clear();

        // Removes unzipped item folders left by an earlier session. The shell command runs in a
        // child process that is not awaited.
        clearCacheDir();

        if (!checkAuth(context, config.authKey)) {
            Log.e(TAG, "Invalid Authentication!!!");
        }
    }

    /**
     * Does nothing before createEngine. Otherwise it copies the camera parameters into the shared
     * TrackerConfig and pushes it to the engine; asynchronous face detection is always requested.
     */
    public void applyCameraConfig(ARGCameraConfig config) {
        if (!engineCreated) {
            return;
        }

        // Update Tracking Information
        trackerConfig.imageWidth = config.previewWidth;
        trackerConfig.imageHeight = config.previewHeight;
        trackerConfig.isFrontFacing = config.isFrontFacing ? 1 : 0;
        trackerConfig.cameraOrientation = config.orientation;
        trackerConfig.verticalFov = config.verticalFov;
        trackerConfig.horizontalFov = config.horizontalFov;
        trackerConfig.framePerSecond = config.fps;

        trackerConfig.maxNumFaces = getMaxFaceDetectionNum();
        trackerConfig.asyncFaceDetection = 1;

        this.frontFacing = config.isFrontFacing;

        this.previewSize[0] = config.previewWidth;
        this.previewSize[1] = config.previewHeight;

        setConfig(trackerConfig);
    }

    /**
     * Builds the option mask from the feature set and always uses mode 0; for example,
     * FACE_TRACKING plus SEGMENTATION_HALF gives 0x01 | 0x04 = 0x05. A null set leaves the current
     * options unchanged.
     */
    public void applyFeatures(Set<ARGInferenceConfig.Feature> features) {
        if (features == null) {
            return;
        }
        int option = 0;
        if (features.contains(ARGInferenceConfig.Feature.FACE_TRACKING)) {
            option |= 0x01;
        }
        if (features.contains(ARGInferenceConfig.Feature.SEGMENTATION_HALF)) {
            option |= 0x04;
        }
        if (features.contains(ARGInferenceConfig.Feature.EXT_ARCORE_FACE_TRACKING)) {
            option |= 0x20;
        }

        setOption(option, 0);
    }

    /**
     * Forwards the mask to the engine, then derives each flag from one bit. For mask 0x21,
     * faceTracking is true and the other four flags are false; the 0x20 bit is kept only in
     * options.options.
     */
    public void setOption(int option, int mode) {
        Logger.debug(TAG, "---- setARGearOption : " + option + ", mode : " + mode);
        options.options = option;
        options.mode = mode;
        SetOption(options.options, options.mode);

        options.faceTracking = (option & 0x01) > 0;
        options.option2Enabled = (option & 0x02) > 0;
        options.segmentationHalf = (option & 0x04) > 0;
        options.option8Enabled = (option & 0x08) > 0;
        options.option16Enabled = (option & 0x10) > 0;
    }

    /**
     * resumeEngine and pauseEngine are no-ops before createEngine and otherwise only toggle
     * rendering.
     */
    public void resumeEngine() {
        Logger.debug(TAG, "---- resumeEngine ");

        if (!engineCreated) {
            return;
        }
        startRendering();
    }

    public void pauseEngine() {
        Logger.debug(TAG, "---- pauseEngine ");

        if (!engineCreated) {
            return;
        }
        stopRendering();
    }

    /**
     * Teardown order: flush SdkConfig, release every inference model, pause if running, release
     * the renderer, drop the copy buffer, and mark the engine uncreated. The cache folder is
     * cleared in finally even if a step throws. initialized stays true, so a later init skips
     * initFaces and the open_app event.
     */
    public void destroyEngine() {
        if (!engineCreated) {
            return;
        }

        try {
            SdkConfig.flush();

            // release and clear all deep learning processes
            for (InferenceModel dl : dlProcesses.values()) {
                dl.release();
            }
            dlProcesses.clear();

            if (running) {
                pauseEngine();
            }

            if (renderer != null) {
                renderer.release();
            }
            renderer = null;

            directBuffer = null;

            engineCreated = false;

            logAppEvent("close_app");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            clearCacheDir();
        }
    }

    /**
     * Deletes everything inside the items directory through an sh child process. exec returns
     * without waiting, so files may still exist when this method returns.
     */
    private void clearCacheDir() {
        try {
            File cacheDir = new File(FileUtils.getItemsDir());
            if (!cacheDir.exists()) {
                return;
            }
            String command = "cd " + FileUtils.getItemsDir() + " && " + "rm -rf *";
            Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs rm in the subdirectory as working directory, so only the folder contents are removed,
     * not the folder itself.
     */
    private void deleteCacheSubdir(String path) {
        try {
            String itemDir = FileUtils.getItemsDir() + File.separator + path;
            File cacheSubDir = new File(itemDir);

            if (!cacheSubDir.exists()) {
                return;
            }

            // run inside the directory so the path never reaches the shell
            Runtime.getRuntime().exec(new String[]{"sh", "-c", "rm -rf *"}, null, cacheSubDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On each GL frame, and only when resources are ready and rendering runs, it passes the
     * preview size as both target and canvas with a fixed orientation of 90, renders, and stores
     * the output and segmentation texture ids. Exceptions from rendering are printed and the frame
     * is dropped.
     */
    public void onDrawFrame(GL10 gl, int width, int height) {
        if (!engineCreated) {
            return;
        }

        if (resourcesReady && running) {
            if (this.previewSize != null) {
                this.drawFrame(this.previewSize, this.previewSize, 90, frontFacing);
            }
            try {
                if (renderer != null) {
                    // Auth is rechecked on every frame until it succeeds once, and authValid follows
                    // the latest check.
                    if (!authenticated) {
                        authValid = checkAuth(context, authKey);
                        if (!authValid) {
                            Log.e(TAG, "Invalid Authentication!!!");
                        }
                    }
                    renderer.onDrawFrame(gl, width, height);
                    renderFrame(authValid);

                    outputTextureId = renderer.getTextureId();

                    if (options.segmentationHalf) {
                        segmentationTextureId = renderer.getSegTextureId();
                    } else {
                        segmentationTextureId = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * running is cleared before the renderer pauses, so a frame that starts afterwards skips the
     * renderer.
     */
    public void stopRendering() {
        if (!engineCreated) {
            return;
        }
        running = false;
        if (renderer != null) {
            renderer.pause();
        }
    }

    /**
     * The renderer resumes before running is set, so frames and feeds are accepted only once it is
     * active.
     */
    public void startRendering() {
        if (!engineCreated) {
            return;
        }
        if (renderer != null) {
            renderer.resume();
        }
        running = true;
    }

    /*
     *
     * camera frame feeding
     */

    public boolean feedFrame(byte[] data) {
        // Returns false before createEngine, before resources are ready or while paused; otherwise
        // it returns the native feed result.
        if (!engineCreated) {
            return false;
        }

        if (resourcesReady && running) {
            return feedRawData(data, ARGearRenderer.getPixelFormat());

        }
        return false;
    }

    /**
     * Camera2 API transfers image in format of YUV_420_888 that is device dependent. We need to
     * convert the byteBuffer to byte array so that we are able to feed data to AR Gear engine.
     *
     * @param image : Camera2 API
     * @return boolean
     */
    public boolean feedCamera2Image(Image image) {
        if (!engineCreated) {
            return false;
        }

        if (resourcesReady && running) {
            // Camera2 planes are packed into one byte array first, because the native call takes a
            // single array plus the pixel format.
            int format = ARGearRenderer.getPixelFormat();
            byte[] bytes = imageToYuvBytes(image);
            return feedCamera2RawData(bytes, format);
        }

        return false;
    }

    /**
     * Same gating as feedFrame, but passes an existing texture id with its size instead of pixel
     * data.
     */
    public boolean feedTextureFrame(int textureId, Size size) {
        if (!engineCreated) {
            return false;
        }

        if (resourcesReady && running) {
            return feedTexture(textureId, size.getWidth(), size.getHeight());
        }

        return false;
    }

    /**
     * Sends at most 5 face rectangles as left, top, right, bottom. With 7 faces only the first 5
     * are copied; with 2 faces, rows 2 to 4 stay zero and the count tells the engine how many rows
     * to use.
     */
    public void feedFaces(Camera.Face[] faces) {
        if (!engineCreated) {
            return;
        }

        if (resourcesReady && running) {
            int count = faces.length;
            if (count > 5) count = 5;

            int[][] rects = new int[5][4];
            for (int i=0; i<count; i++) {
                rects[i][0] = faces[i].rect.left;
                rects[i][1] = faces[i].rect.top;
                rects[i][2] = faces[i].rect.right;
                rects[i][3] = faces[i].rect.bottom;
            }
            feedFaceRects(count, rects);
        }
    }

    /**
     * Passes the caller's rectangles and count through unchanged, with the same engine, resource
     * and running checks.
     */
    public void feedFaceRectangles(int trackedFaceNum, int[][] rects) {
        if (!engineCreated) {
            return;
        }

        if (resourcesReady && running) {
            feedFaceRects2(trackedFaceNum, rects);
        }
    }

    /**
     * Does not check engineCreated. Projects up to the native face limit of landmark sets into
     * normalized screen coordinates and feeds them as one batch. faceModelMatrices needs an entry
     * for each landmark set used, and rows are reused, so a skipped transform leaves the previous
     * values in place.
     */
    public void feedLandmarks(List<FloatBuffer> landmarks, List<float[]> faceModelMatrices, float[] projectionMatrix, float[] viewMatrix) {
        if (landmarks == null || landmarks.size() <= 0) {
            return;
        }
        int maxFaceCount = getMaxFaceDetectionNum();
        int count;

        if (landmarkBuffer == null) {
            landmarkBuffer = new float[maxFaceCount][68*2];
        }

        for (count = 0; count < landmarks.size() && count < maxFaceCount; count++) {
            FloatBuffer landmark = landmarks.get(count);
            transformLandmarks(landmarkBuffer[count], landmark, faceModelMatrices.get(count), projectionMatrix, viewMatrix);
        }
        int format = ARGearRenderer.getPixelFormat();
        feedFaceLandmarks(count, landmarkBuffer, format);
    }

    /**
     * Deletes the cache folders of the items in use before anything else. Null paths clear the
     * item and return without a callback. Otherwise the archive is unzipped on a background task
     * that replaces the item.
     */
    public void applyItem(String itemPath, String itemSubPath, final ARGContents.Callback callback) {
        if (renderer == null) {
            return;
        }
        boolean replace = true;
        for (String path : appliedItems) {
            deleteCacheSubdir(path);
        }

        if (itemPath == null || itemSubPath == null) {
            renderer.setItem("");
            appliedItems.clear();
            return;
        }

        ApplyItemTask itemTask = new ApplyItemTask(1, replace ? 1 : 0, callback);

        itemTask.execute(itemPath, itemSubPath);
    }

    /**
     * doInBackground unzips on a worker thread, and onPostExecute applies the result on the main
     * thread. type 1 means item and any other value means filter; replace 1 calls setItem and
     * clears the list, while 0 calls addItem. Exactly one callback fires for each task.
     */
    private static class ApplyItemTask extends AsyncTask<String, String, String> {
        private int type;
        private int replace;
        private ARGContents.Callback callback;

        ApplyItemTask(int type, int replace, ARGContents.Callback callback) {
            this.type = type;
            this.replace = replace;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the archive and params[1] the subfolder; the subfolder name itself
            // becomes the path given to the renderer.
            if (!ARGearSDK.getInstance().unzipResource(params[0], params[1])) {
                return null;
            }
            return params[1];
        }

        @Override
        protected void onPostExecute(String path) {
            // A null path means unzipping failed, so nothing is applied and the callback gets
            // InvalidContentsException.
            if (path == null) {
                if (callback != null) {
                    callback.onError(new InvalidContentsException());
                }
                return;
            }
            if (type == 1) {
                if (replace == 1) {
                    ARGearSDK.getInstance().renderer.setItem(path);
                    ARGearSDK.getInstance().appliedItems.clear();
                } else {
                    ARGearSDK.getInstance().renderer.addItem(path);
                }

                ARGearSDK.getInstance().appliedItems.add(path);
                ARGearSDK.getInstance().logSelectionEvent(ARGSession.Event.Apply_Item, path);
            } else {
                ARGearSDK.getInstance().renderer.setFilter(path);
                ARGearSDK.getInstance().appliedFilters.clear();
                ARGearSDK.getInstance().appliedFilters.add(path);
                ARGearSDK.getInstance().logSelectionEvent(ARGSession.Event.Apply_Filter, path);
            }
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * Mirrors applyItem for filters with task type 2; a filter always replaces the previous one,
     * so appliedFilters holds at most one path after success.
     */
    public void applyFilter(String itemPath, String itemSubPath, final ARGContents.Callback callback) {
        if (renderer == null) {
            return;
        }
        boolean replace = true;
        for (String path : appliedFilters) {
            deleteCacheSubdir(path);
        }

        if (itemPath == null || itemSubPath == null) {
            renderer.setFilter("");
            appliedFilters.clear();
            return;
        }

        ApplyItemTask filterTask = new ApplyItemTask(2, replace ? 1 : 0, callback);

        filterTask.execute(itemPath, itemSubPath);
    }

    /**
     * This setter and the similar ones below only forward to the renderer and do nothing when the
     * renderer is null, before createEngine or after destroyEngine.
     */
    public void setBeautyLevel(int value) {
        if (renderer != null) {
            renderer.setBeautyLevel(value);
        }
    }

    public void setFaceFilterEnabled(boolean enabled) {
        if (renderer != null) {
            renderer.setFaceFilterEnabled(enabled);
        }
    }

    public void setDebugEnabled(boolean debugFlag) {
        if (renderer != null) {
            renderer.setDebugEnabled(debugFlag);
        }
    }

    public void setTriggerEnabled(boolean enabled) {
        if (renderer != null) {
            renderer.setTriggerEnabled(enabled);
        }
    }

    /*
    privates
     */

    private void drawFrame(int[] targetSize, int[] canvasSize, int orientation, boolean frontFacing) {
        // Only passes camera geometry to the renderer; onDrawFrame calls it on each frame before
        // rendering.
        if (!engineCreated) {
            return;
        }
        if (renderer != null) {
            renderer.setCameraInfo(targetSize, canvasSize, orientation, frontFacing);
        }
    }

    public void setLandmarkEnabled(boolean enabled) {
        if (renderer != null) {
            renderer.setLandmarkEnabled(enabled);
        }
    }

    /**
     * Sends the full matrix to the renderer, but stores each of the 16 entries under its index as
     * an int cast, so 1.73 is stored as 1 and -0.5 as 0.
     */
    public void saveProjectionMatrix(float[] matrix) {
        if (renderer != null) {
            renderer.setProjectionMatrix(matrix);
            for (int i=0; i<16; i++) {
                AuthStorage.from(context).putInt(i, (int)matrix[i]);
            }
        }
    }

    public void setFaceOrientation(int orientation) {
        if (renderer != null) {
            renderer.setOrientation(orientation);
        }
    }

    /**
     * Returns 0 when no renderer exists.
     */
    public int getTriggerFlag() {
        if (renderer != null) {
            return renderer.getTriggerFlag();
        }
        return 0;
    }

    /**
     * Combines the code of each debug flag into one mask with bitwise OR; an empty set gives 0.
     */
    public void setDebugFlags(Set<ARGInferenceConfig.Debug> flags) {
        if (renderer != null) {
            int debugFlag = 0;
            for (ARGInferenceConfig.Debug flag : flags) {
                debugFlag |= flag.code;
            }
            renderer.setDrawLandmarkInfo(debugFlag);
        }
    }

    ////////////////////////////////////////////
    // Helpers
    ////////////////////////////////////////////

    public String getSdkVersion() {
        return "0.1.0";
    }

    /**
     * Creates a random UUID the first time and saves it, so later calls return the same id. Needs
     * context, which createEngine sets first.
     */
    public String getDeviceId() {
        String deviceId = AuthStorage.from(context).getDeviceId();
        if (deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            AuthStorage.from(context).setDeviceId(deviceId);
        }
        return deviceId;
    }

    public String getApiUrl() { return apiUrl; }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Country code of the app's current locale configuration.
     */
    public String getCountry() {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public JSONArray getStoredJsonArray() {
        return AuthStorage.from(context).getStoredArray();
    }

    public void saveJsonArray(JSONArray json) {
        AuthStorage.from(context).saveJsonArray(json);
    }

     public void saveInt(int num) {
        AuthStorage.from(context).saveInt(num);
    }

    /*
    * Callbacks
    */

    public interface InitCallback {
        /**
         * registerDevice calls at most one of these per server reply.
         */
        void onSuccess();
        void onError(Throwable throwable);
    }

    /*
    * initialization
    */

    public void init(@NonNull Context context) {
        // Reallocates the copy buffer on every call, but builds the faces and logs open_app only
        // on the first call.
        this.directBuffer = ByteBuffer.allocateDirect(1024 * 4);
        FileUtils.init(context);
        if (!initialized) {
            initialized = true;

            initFaces();
            logAppEvent("open_app");
        }
    }

    /**
     * Posts the device id and SDK version with the api key. A reply has its data decrypted and
     * stored as JSON, which checkAuth, hasValidToken and getSignedUrl later read. A JSONException
     * while building the body is only printed, and the callback is never called.
     */
    public void registerDevice(final InitCallback callback) {

        try {
            JSONObject bodyData = new JSONObject();
            bodyData.put("device_id", getDeviceId());
            bodyData.put("sdk_version", getSdkVersion());

            AuthClient.request(AuthClient.getAuthUrl(), apiKey, bodyData.toString(), new AuthClient.AuthCallback() {
                @Override
                public void onResponse(AuthResponse response) {
                    try {
                        // cache false is passed through to ResourceInfo.parse; checkAuth passes
                        // true instead.
                        ResourceInfo info = requestAuthInfo(response.data, false);
                        // save authentication info
                        Gson gson = new Gson();
                        String content = gson.toJson(info);
                        AuthStorage.from(context).saveInfo(content);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError(new GeneralSecurityException());
                        }
                        return;
                    } catch (Throwable t) {
                        if (callback != null) {
                            callback.onError(new GeneralSecurityException());
                        }
                        // Any other failure is reported to the callback as a
                        // GeneralSecurityException and then rethrown to the AuthClient caller.
                        throw t;
                    }
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (callback != null) {
                        callback.onError(new NetworkException());
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the stored record if its token has not expired more than two minutes ago; otherwise it
     * registers again and builds from the fresh record. Only the re-register path rejects a null
     * platform or extension. Network errors pass through as they are, and other failures become
     * SignedUrlGenerationException.
     */
    public void getSignedUrl(final String resVersion, final String platform, final String extension, final ARGAuth.Callback callback) {
        if (hasValidToken()) {
            String content = AuthStorage.from(context).getStoredInfo();
            Gson gson = new Gson();
            ResourceInfo info = gson.fromJson(content, ResourceInfo.class);
            callback.onSuccess(buildSignedUrl(info, resVersion, platform, extension));
        } else {
            registerDevice(new InitCallback() {
                @Override
                public void onSuccess() {
                    String content = AuthStorage.from(context).getStoredInfo();
                    Gson gson = new Gson();
                    ResourceInfo info = gson.fromJson(content, ResourceInfo.class);
                    if (platform != null && extension != null) {
                        callback.onSuccess(buildSignedUrl(info, resVersion, platform, extension));
                    } else {
                        callback.onError(new SignedUrlGenerationException());
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    if (throwable instanceof NetworkException) {
                        callback.onError(throwable);
                    } else {
                        callback.onError(new SignedUrlGenerationException());
                    }
                }
            });
        }
    }
    ///////////////

    // doing authentication
    public boolean verifyAuth() {
        return checkAuth(context, authKey);
    }

    /**
     * Extracts into itemsDir plus subDir, or into the resource dir when subDir is null. It returns
     * true only if every entry extracted: a null header or an entry outside the target is logged,
     * skipped and counted as failure, and any exception stops the loop with false. Encrypted
     * archives get a password only when subDir is set.
     */
    public boolean unzipResource(String zipPath, String subDir) {
        ZipInputStream zipInputStream = null;
        FileOutputStream outputStream = null;
        boolean result = true;
        Logger.debug(TAG, "Zip - Start unzip: " + zipPath);

        File itemsDir = new File(FileUtils.getItemsDir());
        if (!itemsDir.exists()) {
            itemsDir.mkdirs();
        }

        String destPath;
        if (subDir != null) {
            destPath = FileUtils.getItemsDir() + subDir + System.getProperty("file.separator");
        } else {
            destPath = FileUtils.getResourceDir();
        }
        Logger.debug(TAG, "Zip - Do unzip: " + zipPath);

        File destDir = new File(destPath);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        try {
            ZipFile zipFile = new ZipFile(zipPath);
            if (zipFile.isEncrypted()) {
                // encrypted archives are opened with a password derived from the api and secret keys
                String key = KeyUtils.generateKey(secretKey, apiKey + "." + "TldpadpTmTlzmflt")
                        .split(Pattern.quote("."))[0];
                if (subDir != null) {
                    zipFile.setPassword(PasswordUtils.toPassword(key + subDir));
                }
            }

            List<?> fileHeaders = zipFile.getFileHeaders();
            String destCanonicalPath = destDir.getCanonicalPath();
            int size = fileHeaders.size();
            for (int i = 0; i < size; i++) {
                FileHeader fileHeader = (FileHeader) fileHeaders.get(i);
                if (fileHeader == null) {
                    result = false;
                    Logger.error(TAG, "Zip -  file header is null. Shouldn't be here");
                    continue;
                }

                // Containment check: with destination /d/items/foo, an entry named ../x resolves
                // to /d/items/x, which neither equals nor starts with /d/items/foo plus a
                // separator, so it is skipped.
                File outFile = new File(destPath + fileHeader.getFileName());
                String outCanonicalPath = outFile.getCanonicalPath();
                if (!outCanonicalPath.equals(destCanonicalPath)
                        && !outCanonicalPath.startsWith(destCanonicalPath + File.separator)) {
                    result = false;
                    Logger.error(TAG, "Zip -  entry outside of destination: " + fileHeader.getFileName());
                    continue;
                }
                if (fileHeader.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }

                File parentDir = outFile.getParentFile();
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }

                // Each entry's streams are closed right after copying; the finally block covers
                // streams left open when a copy throws.
                zipInputStream = zipFile.getInputStream(fileHeader);
                outputStream = new FileOutputStream(outFile);
                FileUtils.copyStream(outputStream, zipInputStream, directBuffer);
                closeStreamAndNotify(zipInputStream, outputStream);
                UnzipUtil.applyFileAttributes(fileHeader, outFile);
                Logger.debug(TAG, "Zip -  Done unzip: " + outFile.getPath() + " " + fileHeader.getFileName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (zipInputStream != null || outputStream != null) {
                try {
                    closeStreamAndNotify(zipInputStream, outputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Decrypts the server or config secret and parses it into a ResourceInfo; decryption errors
     * propagate as GeneralSecurityException.
     */
    private ResourceInfo requestAuthInfo(String secret, boolean cache) throws GeneralSecurityException {
        String response = CipherUtils.decrypt(secret);
        ResourceInfo info = new ResourceInfo();
        info.parse(response, cache);
        return info;
    }

    /**
     * Joins the parts without encoding. With resVersion R, stored parts K, V, P, E and arguments p
     * and t, the result is R?K&V&P&E&api_key=…&device_id=…&data_name=p&data_type=t, so the
     * platform argument goes out as data_name.
     */
    private String buildSignedUrl(ResourceInfo info, String resVersion, String platform, String dataType) {
        return resVersion + "?" + info.key + "&" + info.version + "&" + info.platform + "&" + info.extension
                + "&api_key=" + apiKey + "&device_id=" + getDeviceId() + "&data_name=" + platform + "&data_type=" + dataType;
    }

    /**
     * The stored record takes priority; the authKey is decrypted only when nothing is stored. type
     * "*" never expires; otherwise it is an expiry in epoch seconds, so "100" stays valid while
     * now is at most 100000 ms. A non-numeric type throws NumberFormatException. The package name
     * must also match. Success sets authenticated, and failure leaves it unchanged.
     */
    private boolean checkAuth(Context context, String authKey) {
        ResourceInfo info = null;
        String content = AuthStorage.from(context).getStoredInfo();
        Gson gson = new Gson();
        if (content == null) {
            try {
                info = requestAuthInfo(authKey, true);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
            if (info == null) {
                return false;
            }
        } else {
            info = gson.fromJson(content, ResourceInfo.class);
        }

        long now = System.currentTimeMillis();

        if (info.type == null) {
            return false;
        }

        boolean valid = TextUtils.equals(info.type, "*");
        if (!valid) {
            valid = now <= TimeUnit.SECONDS.toMillis(Long.valueOf(info.type));
        }

        if (!valid) {
            return false;
        }

        // check package name
        if (!TextUtils.equals(context.getPackageName(), info.name)) {
            return false;
        }

        authenticated = true;
        return true;

    }

    /**
     * Expects the key to hold a name=seconds pair and allows two minutes of grace. For
     * "Expires=100", expiry is 100000 ms, so the token counts as valid while now is at most 220000
     * ms; a missing record, key or '=' counts as invalid.
     */
    private boolean hasValidToken() {
        final String info = AuthStorage.from(context).getStoredInfo();
        if (info == null) {
            return false;
        }

        final ResourceInfo resourceInfo = new Gson().fromJson(info, ResourceInfo.class);
        final String key = resourceInfo.key;
        if (key == null) {
            return false;
        }
        final String[] keyArr = key.split("=");
        if (keyArr.length < 2) {
            return false;
        }
        long expireTime = TimeUnit.SECONDS.toMillis(Long.valueOf(keyArr[1]));
        long twoMinutesAgo = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(2);
        if (expireTime < twoMinutesAgo) {
            return false;
        }
        return true;
    }

    /**
     * Copies the bundled assets out of the APK, unzips three archives into the resource dir and
     * the bundle into its own items subfolder, then loads face data from the resource dir. The ||
     * chain stops at the first failed unzip, and every failure becomes a RuntimeException that
     * aborts createEngine.
     */
    private void prepareResources() {
        String resPath = FileUtils.getArchiveDir();
        String trackerZip = "tracker_resources" + ".zip";
        String ergoDat = "ergo.dat";
        String beautyZip = "beauty_resources" + ".zip";
        String dlZip = "dl_resources" + ".zip";
        String bundleDir = "bundle";
        String bundleZip = bundleDir + ".zip";
        byte[] buffer = new byte[4096];
        try {
            FileUtils.copyAssetFile(getContext(), ergoDat, FileUtils.getResourceDir() + ergoDat, buffer);
            FileUtils.copyAssetZip(getContext(), trackerZip, resPath + trackerZip, buffer);
            FileUtils.copyAssetZip(getContext(), beautyZip, resPath + beautyZip, buffer);
            FileUtils.copyAssetZip(getContext(), dlZip, resPath + dlZip, buffer);
            FileUtils.copyAssetZip(getContext(), bundleZip, resPath + bundleZip, buffer);

            if (!unzipResource(resPath + trackerZip, null)
                    || !unzipResource(resPath + beautyZip, null)
                    || !unzipResource(resPath + dlZip, null)
                    || !unzipResource(resPath + bundleZip, bundleDir)) {
                throw new IOException("Zip - a bundled archive failed to unzip");
            }

            initFaceInfo(FileUtils.getResourceDir());
            resourcesReady = true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the output file before the zip input stream; either may be null.
     */
    private void closeStreamAndNotify(ZipInputStream zipIS, OutputStream os) throws IOException {
        if (os != null) {
            os.close();
        }
        if (zipIS != null) {
            zipIS.close(true);
        }
    }

    /**
     * Filled by applyCameraConfig and read by native code through setConfig; isFrontFacing uses 1
     * or 0 instead of a boolean.
     */
    @Keep
    public class TrackerConfig {
        public int imageWidth;
        public int imageHeight;
        public int isFrontFacing;
        public int cameraOrientation;
        public float verticalFov;
        public float horizontalFov;
        public float framePerSecond;

        public int maxNumFaces;
        public int asyncFaceDetection;

        TrackerConfig() {
        }
    }

    /**
     * Called from native code. Creates the model for a known key only once per key and reports its
     * input width, height and channels to the engine. Unknown keys are ignored, and an IOException
     * from a model constructor is printed without registering anything.
     */
    @Keep
    public static void CreateTFLiteProcess(String processKey) {
        try {
            if (!getInstance().dlProcesses.containsKey(processKey)) {
                InferenceModel dl = null;

                if (processKey.equals("FACE_DETECTOR")) {
                    dl = new FaceDetector(getInstance().context, 2);
                    Logger.debug(getInstance().TAG, "CreateARGearDLs FaceDetector");
                } else if (processKey.equals("FACE_TRACKER")) {
                    dl = new FaceTracker(getInstance().context, 2);
                    Logger.debug(getInstance().TAG, "CreateARGearDLs FaceTracker");
                } else if (processKey.equals("SEGMENTATION")) {
                    dl = new ImageSegmenter(getInstance().context, 3);
                    Logger.debug(getInstance().TAG, "CreateARGearDLs ImageSegmentation");
                } else if (processKey.equals("HAND_TRACKER")) {
                    dl = new HandTracker(getInstance().context, 2);
                    Logger.debug(getInstance().TAG, "CreateARGearDLs HandTracker");
                }else if (processKey.equals("HAND_DETECTOR")) {
                    dl = new HandPalmDetector(getInstance().context, 2);
                    Logger.debug(getInstance().TAG, "CreateARGearDLs HandDetector");
                } else if (processKey.equals("BODY_POSE_ESTIMATION")) {
                    dl = new BodyPoseEstimator(getInstance().context, 2);
                    Logger.debug(getInstance().TAG, "CreateARGearDLs BodyPoseEstimation");
                }

                if (dl != null) {
                    setDLInfo(dl.getWidth(), dl.getHeight(), dl.getChannels(), processKey, true);

                    getInstance().dlProcesses.put(processKey, dl);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the engine the process is off with zero sizes before releasing the model; unknown keys
     * are ignored.
     */
    @Keep
    public static void DestroyTFLiteProcess(String processKey) {
        if (getInstance().dlProcesses.containsKey(processKey)) {
            setDLInfo(0, 0, 0, processKey, false);

            getInstance().dlProcesses.get(processKey).release();
            getInstance().dlProcesses.remove(processKey);
        }
    }

    /**
     * Runs the model on the given frame. The segmentation model returns a texture, which is
     * forwarded only when non-zero; every other model returns points, which are fed back with the
     * input texture id and result count. Unknown keys do nothing.
     */
    @Keep
    public static void DoTFLiteProcess(String processKey, int frameIndex, int textureID) {
        if (getInstance().dlProcesses.containsKey(processKey)) {
            InferenceModel dl = getInstance().dlProcesses.get(processKey);
            int outTextureID = dl.classifyTexture(frameIndex);

            if (processKey.equals("SEGMENTATION")) {
                if (outTextureID != 0) {
                    setTFoutTextureID(outTextureID);
                }
            } else {
                float[][] results = dl.getOutputPoints();
                if (results != null) {
                    feedDLResults(processKey, textureID, dl.getResultCount(), results);
                }
            }
        }
    }

    /**
     * Builds one ARGFace and one blend-shape model per face slot, both indexed the same way as the
     * native face index.
     */
    private void initFaces() {
        faces = new ArrayList<>();
        for (int i = 0; i < getMaxFaceDetectionNum(); i++) {
            faces.add(new ARGFace(getInstance(), i));
            blendShapeModels[i] = new ARGearBS();
        }
        segmentation = new ARGSegmentation(getInstance());
    }

    public Context getContext() {
        return context;
    }

    /**
     * This and the related getters return null when there is no renderer, so they yield nothing
     * before createEngine or after destroyEngine.
     */
    public float[] getLandmarks(int index) {
        if (renderer == null || !faceDataEnabled) {
            return null;
        }
        return getFaceLandmarks(index);
    }

    public float[] getExtendLandmarks(int index) {
        if (renderer == null || !faceDataEnabled) {
            return null;
        }
        return getFaceExtendLandmarks(index);
    }

    /**
     * Uses the tracked landmarks and angles with the stored preview size and facing to compute
     * blend shapes for that face slot; returns null whenever the landmarks are null.
     */
    public float[] getBlendShapes(int index) {
        float[] landmark = getLandmarks(index);
        float[] angles = getFaceAngles(index);
        if (landmark != null) {
            blendShapeModels[index].SetLandmarks(landmark, this.previewSize[0], this.previewSize[1], this.frontFacing );
            blendShapeModels[index].SetAngles(angles);
            return blendShapeModels[index].GetBlendShapes();
        }
        return null;
    }

    public float[] getFaceAngles(int index) {
        if (renderer == null || !faceDataEnabled) {
            return null;
        }

        return getFaceAngle(index);
    }

    public double[] getRotationMatrix(int index) {
        if (renderer == null || !faceDataEnabled) {
            return null;
        }
        return getRotationMat(index);
    }

    public double[] getTranslationVector(int index) {
        if (renderer == null || !faceDataEnabled) {
            return null;
        }
        return getTranslationVec(index);
    }

    /**
     * Unlike the other getters, it does not check for a renderer.
     */
    public boolean isFaceValid(int index) {
        if (!faceDataEnabled) {
            return false;
        }
        return getFaceValidation(index);
    }

    public int[] getTriggerInfo(int index) {
        if (renderer != null) {
            return getTriggerInform(index);
        }
        return null;
    }

    /*
     *
     * Event logger
     */
    public void logAppEvent(String evt) {
        EventLogger.getInstance().logEvent(evt, "", "", "");
    }

    /**
     * For recording or shooting, logs one item_saved event for each applied item and each applied
     * filter; other events log nothing.
     */
    public void logSaveEvent(ARGSession.Event evt) {
        if (evt == ARGSession.Event.Recording || evt == ARGSession.Event.Shooting) {
            for (String item : appliedItems) {
                EventLogger.getInstance().logEvent("item_saved", item, getDeviceId(), getSdkVersion());
            }
            for (String filter : appliedFilters) {
                EventLogger.getInstance().logEvent("item_saved", filter, getDeviceId(), getSdkVersion());
            }
        }
    }

    /**
     * Only item and filter application events are logged, with the content path.
     */
    public void logSelectionEvent(ARGSession.Event evt, String path) {
        if (evt == ARGSession.Event.Apply_Item || evt == ARGSession.Event.Apply_Filter) {
            EventLogger.getInstance().logEvent("item_selection", path, getDeviceId(), getSdkVersion());
        }
    }

    ///
    // rendering information
    ///
    public int getOutputTextureId() {
        return outputTextureId;
    }

    /**
     * Must run on the GL thread. It renders the result with the requested rotation and flips, then
     * reads RGBA pixels from the result framebuffer. For 90 or 270 the read size swaps: a 720×1280
     * result rotated 90 is read as 1280 wide and 720 high, which still fills 3,686,400 bytes. If
     * the native render returns false, the previous buffer is returned unchanged.
     */
    public ByteBuffer readResultBuffer(int rotation, boolean flipH, boolean flipV) {
        if (renderResultFrame(rotation, flipH, flipV)) {
            framebufferId = renderer.getResultFboId();
            if (framebufferId == 0) {
                return null;
            }

            if (resultWidth != renderer.getResultFboWidth() || resultHeight != renderer.getResultFboHeight()) {
                resultWidth = renderer.getResultFboWidth();
                resultHeight = renderer.getResultFboHeight();
                resultBuffer = ByteBuffer.allocateDirect(resultWidth * resultHeight * 4);
            }

            if (resultBuffer == null) {
                return null;
            }

            int w = resultWidth, h = resultHeight;
            if (rotation == 90 || rotation == 270) {
                w = resultHeight;
                h = resultWidth;
            }

            resultBuffer.rewind();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, resultBuffer);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        if (resultBuffer != null) {
            return resultBuffer.asReadOnlyBuffer();
        }
        return null;
    }

    public int getFramebufferId() {
        return framebufferId;
    }

    public int getResultWidth() {
        return resultWidth;
    }

    public int getResultHeight() {
        return resultHeight;
    }

    /**
     * Null until authentication has passed and the face tracking bit is set.
     */
    public List<ARGFace> getFaces() {
        if (!authenticated || !options.faceTracking) {
            return null;
        }
        return faces;
    }

    /**
     * Null until authentication has passed and half segmentation is enabled.
     */
    public ARGSegmentation getSegmentation() {
        if (!authenticated || !options.segmentationHalf) {
            return null;
        }
        return segmentation;
    }

    public int getSegmentationTextureId() {
        return segmentationTextureId;
    }


    /**
     * Packs the three planes at offsets 0, w·h and 1.5·w·h in a 2·w·h buffer. For a 640×480 crop
     * that gives offsets 0, 307200 and 460800 in a 614400-byte array. Padded rows are copied width
     * bytes at a time, with the stride gap skipped; the last row takes whatever remains. An
     * exception stops the copy and returns the partly filled buffer.
     */
    private byte[] imageToYuvBytes(final Image image) {
        // Convert ByteBuffer to byte array.
        final Rect crop = image.getCropRect();
        final int width = crop.width();
        final int height = crop.height();

        final Image.Plane[] planes = image.getPlanes();
        byte[] buffer = new byte[width * height * 2];
        int offset = 0;

        try {
            for (int i = 0; i < planes.length; ++i) {
                switch (i) {
                    case 0:
                        offset = 0;
                        break;
                    case 1:
                        offset = width * height;
                        break;
                    case 2:
                        offset = (int) (width * height * 1.5);
                        break;
                }

                final ByteBuffer plane = planes[i].getBuffer();
                final int rowStride = planes[i].getRowStride();
                final int bufferSize = plane.remaining();

                if (rowStride == width) { // Copy whole plane from buffer to byte array.
                    plane.get(buffer, offset, bufferSize);
                } else { // Copy row by row, skipping the row padding.
                    int rowOffset = offset;
                    int colLength = (i == 0) ? height : height >> 1;
                    for (int row = 0; row < colLength; ++row) {
                        if (row < colLength - 1) {
                            plane.get(buffer, rowOffset + row * width, width);
                            plane.position(plane.position() + rowStride - width);
                        } else {
                            plane.get(buffer, rowOffset + row * width, plane.remaining());
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (SdkConfig.isDebugEnabled()) {
                Logger.info(TAG, "YUV420_3to1 Pass");
            }
        }
        return buffer;
    }

    /**
     * FloatBuffer does not have stride. So we can only get x, y value by using standard order for type of keypoint
     * 0,0 -> 0,1,2 -> 3,4,5 -> ...
     * @param output : mapped landmarks
     * @param landmarks : original landmarks
     * @param modelMatrix
     * @param projectionMatrix
     * @param viewMatrix
     */
    private void transformLandmarks(float[] output, FloatBuffer landmarks, float[] modelMatrix, float[] projectionMatrix, float[] viewMatrix) {
        // Builds the projection × view × model matrix, projects the 68 selected vertices, whose
        // xyz values are read from index × 3, and maps them to 0–1 coordinates. For a 1280×720
        // preview on a 1080×1920 surface, w = 720·1920/1280 = 1080 and viewL = 0. An NDC point of
        // (0, 0.5) then becomes x = 0.5 and y = 0.25. Nothing is written when no surface exists.
        if (renderer == null || renderer.getSurfaceWidth() == 0 || renderer.getSurfaceHeight() == 0) {
            return;
        }
        float[] zMatrix = new float[16];
        float[] mm = new float[16];
        float[] vm = new float[16];
        float[] mvpMatrix = new float[16];
        Matrix.setIdentityM(zMatrix, 0);
        zMatrix[0] = 1;
        zMatrix[5] = 1;
        zMatrix[10] = 1;
        Matrix.multiplyMM(mm, 0, modelMatrix, 0, zMatrix, 0);
        Matrix.multiplyMM(vm, 0, viewMatrix, 0, mm, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, vm, 0);

        int w = previewSize[1] * renderer.getSurfaceHeight() / previewSize[0];
        int viewL = (w - renderer.getSurfaceWidth()) / 2;

        float[] vec = new float[4];
        for(int i=0; i<68; i++) {
            int p = LANDMARK_INDICES[i];
            landmarks.position(p * 3);
            vec[0] = landmarks.get();
            vec[1] = landmarks.get();
            vec[2] = landmarks.get();
            vec[3] = 1;
            float[] res = new float[4];
            Matrix.multiplyMV(res, 0, mvpMatrix, 0, vec, 0);
            res[0] /= res[3];
            res[1] /= res[3];
            output[ i*2 ] = (renderer.getSurfaceWidth() * ((res[0] + 1) / 2f) + viewL) / w;
            output[ i*2+1 ] = (1 - res[1]) / 2f;
        }

    }

}
