/*
 * Front end to the ARGearSDK object. Construction fetches the instance, wraps it in auth, contents
 * and frame helpers, and creates the engine with the config and an optional feature set. Callers
 * then feed camera input as byte arrays, Camera2 images, textures, face rectangles or external
 * landmarks, and call drawFrame to render and receive the shared ARGFrame. resume, pause and
 * destroy forward the engine lifecycle, while setFeatureInference also records the chosen features
 * locally.
 */
package com.alraro.argear.session;

import android.content.Context;
import android.hardware.Camera;
import android.media.Image;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alraro.argear.sdk.ARGearSDK;
import com.alraro.argear.session.config.ARGCameraConfig;
import com.alraro.argear.session.config.ARGConfig;
import com.alraro.argear.session.config.ARGInferenceConfig;

import java.nio.FloatBuffer;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class ARGSession {

    private ARGearSDK sdk;
    private ARGConfig config;
    private ARGAuth auth;
    private ARGContents contents;
    private ARGFrame frame;
    /**
     * Stays null when the two-argument constructor is used, and that null is passed on to
     * createEngine.
     */
    @Nullable
    private Set<ARGInferenceConfig.Feature> features;

    public enum Event {
        Apply_Item, Apply_Filter, Recording, Shooting
    }

    public ARGSession(Context context, ARGConfig config) {
        this.config = config;
        init(context);
    }

    public ARGSession(Context context, ARGConfig config, Set<ARGInferenceConfig.Feature> features) {
        this.config = config;
        // Must be assigned before init, because init creates the engine from this field.
        this.features = features;
        init(context);
    }

    private void init(Context context) {
        // The auth, contents and frame wrappers built next all hold this same SDK object.
        this.sdk = ARGearSDK.getInstance();
        this.auth = new ARGAuth(sdk);
        this.contents = new ARGContents(sdk);
        this.frame = new ARGFrame(sdk);
        startSdk(context);
    }

    private void startSdk(@NonNull Context context) {
        sdk.createEngine(context, config, features);
    }

    public ARGAuth auth() {
        return auth;
    }

    public ARGContents contents() {
        return contents;
    }

    public String getVersion() {
        return sdk.getSdkVersion();
    }

    /**
     * Enqueue event to sdk.
     *
     * @param event Enum of event type
     */
    void dispatchEvent(Event event) {
        sdk.logSaveEvent(event);
    }

    /**
     * Set camera information
     *
     * @param config camera descriptor
     */
    public void setCameraConfig(ARGCameraConfig config) {
        sdk.applyCameraConfig(config);
    }

    /**
     * Overload for legacy Camera faces; the int[][] overload below takes raw rectangles plus the
     * frame width instead.
     */
    public void updateFaceRects(Camera.Face[] rects) {
        sdk.feedFaces(rects);
    }


    /**
     * Set face rectangles into sdk
     *
     * @param frameWidth Width of frame
     * @param rects      face rectangles
     */
    public void updateFaceRects(int frameWidth, int[][] rects) {
        sdk.feedFaceRectangles(frameWidth, rects);
    }

    /**
     * Set Additional face informations such as face mesh vertices and the matrices that project them
     *
     * @param landmarks         Face mesh vertices
     * @param faceModelMatrices Model matrix of each face
     * @param projectionMatrix  Projection matrix
     * @param viewMatrix        View matrix
     */
    public void applyAdditionalFaceInfo(List<FloatBuffer> landmarks, List<float[]> faceModelMatrices, float[] projectionMatrix, float[] viewMatrix) {
        sdk.feedLandmarks(landmarks, faceModelMatrices, projectionMatrix, viewMatrix);
    }

    public void feedRawData(byte[] data) {
        sdk.feedFrame(data);
    }

    public void feedRawData(Image image) {
        sdk.feedCamera2Image(image);
    }

    public void feedTexture(int texture, Size size) {
        sdk.feedTextureFrame(texture, size);
    }

    /**
     * Renders through the SDK, then returns the same ARGFrame object on every call. Its getters
     * read the SDK live, so read them before the next draw overwrites the output.
     */
    public ARGFrame drawFrame(GL10 gl, int width, int height) {
        sdk.onDrawFrame(gl, width, height);
        return frame;
    }

    /**
     * Release the engine
     */
    public void destroy() {
        sdk.destroyEngine();
    }

    public void resume() {
        sdk.resumeEngine();
    }

    public void pause() {
        sdk.pauseEngine();
    }

    public void setFeatureInference(Set<ARGInferenceConfig.Feature> features) {
        // Stored before the SDK call so the field matches the set the engine was last given.
        this.features = features;
        sdk.applyFeatures(features);
    }

    public void setDebugInference(Set<ARGInferenceConfig.Debug> flags) {
        sdk.setDebugFlags(flags);
    }
}
