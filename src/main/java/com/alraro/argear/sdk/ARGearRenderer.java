/*
 * Wraps a GLCameraRenderer for a GL surface and adds background music and orientation tracking.
 * The constructor copies model files, creates the GL renderer and starts an OrientationDetector
 * that reports back to this object. GL surface and draw calls are passed to the renderer, but a
 * size change reaches it only while the object is running, meaning resume() has been called and
 * pause() has not. The lifecycle methods pause or resume the renderer, the music and the detector
 * together, and release() frees the renderer and the player. The static screenRotation and
 * orientationDetector are shared by every instance.
 */
package com.alraro.argear.sdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.WindowManager;

import com.alraro.argear.media.BgmPlayer;
import com.alraro.argear.sdk.callback.RendererCallback;
import com.alraro.argear.sdk.log.Logger;
import com.alraro.argear.sdk.log.SdkConfig;
import com.alraro.argear.sdk.orientation.OrientationDetector;
import com.alraro.argear.sdk.renderer.GLCameraRenderer;
import com.alraro.argear.sdk.utils.FileUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * AR Gear Renderer
 */
public class ARGearRenderer implements RendererCallback, OrientationDetector.OnOrientationChangedListener {
    private static final String TAG = "ARGearRenderer";

    // screen rotation set with the camera info, -1 until known
    private static int screenRotation = -1;
    /**
     * Static, so each new instance replaces the detector that getOrientation() falls back to.
     */
    private static OrientationDetector orientationDetector;

    private GLCameraRenderer renderer;
    /**
     * Set by resume() and cleared by pause(); while false, onSurfaceChanged only records the size.
     */
    private boolean isRunning = false;

    // surface size
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * While true, each surface change during a running state prepares and starts background music.
     */
    private boolean isBgmEnabled = true;
    private Context context;
    private BgmPlayer bgmPlayer = new BgmPlayer();
    /**
     * Chooses which camera's sensor orientation getCameraRotation() reads; setCameraInfo()
     * replaces it.
     */
    private boolean isFrontCamera = true;

    public ARGearRenderer(Context context, int type) {
        init(context, type, null, 0);
    }

    private void init(Context context, int type, AttributeSet attrs, int defStyle) {
        this.context = context;
        FileUtils.copyModelFileToSDCard(context);
        createRenderer(context, type, 0);
        // The detector's callback, onOrientationChanged, is empty, so the detector is only polled
        // by getOrientation().
        orientationDetector = new OrientationDetector(context);
        orientationDetector.setOnOrientationChangedListener(this);
    }

    /**
     * Camera preview frames are NV21.
     */
    public static int getPixelFormat() {
        return ImageFormat.NV21;
    }

    /**
     * Until setCameraInfo() runs, screenRotation is -1 and the detector's reading (or PORTRAIT
     * without one) is used. After that only 90 gives LANDSCAPE, and any other value, 270 included,
     * gives PORTRAIT.
     */
    public static int getOrientation() {
        int orientation = OrientationDetector.Orientation.PORTRAIT.value;
        if (screenRotation == -1) {
            if (orientationDetector != null) {
                return orientationDetector.getOrientation();
            }
            return orientation;
        }
        if (screenRotation == 90) {
            orientation = OrientationDetector.Orientation.LANDSCAPE.value;
        }
        return orientation;
    }

    /**
     * Rotation of the camera image relative to the current display rotation.
     */
    private int getCameraRotation(boolean mirror) {
        // Display rotation arrives as 0 to 3 and is turned into degrees by the switch below.
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int facing = isFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = 0;
        // Keeps the last camera with the wanted facing; if none matches, cameraId stays 0.
        for (int index = 0; index < numberOfCameras; index++) {
            Camera.getCameraInfo(index, info);
            if (info.facing == facing) {
                cameraId = index;
            }
        }
        // Reloads info for the chosen id, because after the loop it holds the data of the last
        // camera scanned.
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        switch (rotation) {
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
            default:
                break;
        }
        // Worked values: mirrored, sensor 270 and display 90 give (360 - 360 % 360) % 360 = 0;
        // unmirrored, sensor 90 and display 270 give (90 - 270 + 360) % 360 = 180.
        return mirror ? (360 - (info.orientation + degrees) % 360) % 360 : (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onOrientationChanged(OrientationDetector.Orientation oldOrientation, OrientationDetector.Orientation newOrientation) {}

    public void createRenderer(Context context, int type, int flags) {
        renderer = new GLCameraRenderer(context, this, type);
    }

    /**
     * The size is stored even when not running, so a later draw at that size won't trigger
     * onSurfaceChanged, and the renderer won't hear of it.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        if (isRunning) {
            renderer.onSurfaceChanged(gl, width, height);
            if (isBgmEnabled) {
                // The first three entries from the native call go to prepare(); music starts only
                // if prepare() returns true.
                String[] bgmInfo = getBGMinform();
                if (bgmPlayer.prepare(bgmInfo[0], bgmInfo[1], bgmInfo[2])) {
                    bgmPlayer.start();
                }
            }
        }
    }

    /**
     * A new surface size goes through onSurfaceChanged before the GL renderer draws.
     */
    public void onDrawFrame(GL10 gl, int width, int height) {
        // A size that differs from the stored one goes through onSurfaceChanged first, which also
        // updates the stored size so the check doesn't fire on the next frame.
        if (width != surfaceWidth || height != surfaceHeight) {
            onSurfaceChanged(gl, width, height);
        }
        renderer.onDrawFrame(gl);
    }

    public void pause() {
        if (SdkConfig.isDebugEnabled()) {
            Logger.debug(TAG, "pause");
        }
        // The renderer is paused and the render state set to paused and cleared before the flag
        // drops. resume() runs the same steps in reverse order.
        renderer.onPause();
        setRenderState(true, true);
        isRunning = false;
    }

    public void resume() {
        if (SdkConfig.isDebugEnabled()) {
            Logger.debug(TAG, "resume");
        }
        // The flag is raised first, so a surface change during resume is forwarded to the
        // renderer.
        isRunning = true;
        setRenderState(false, false);
        renderer.onResume();
    }

    /**
     * This getter and the ones after it return 0 once release() has cleared the renderer.
     */
    public int getResultFboId() {
        if (renderer != null) {
            return renderer.getResultFboID();
        }
        return 0;
    }

    public int getResultFboWidth() {
        if (renderer != null) {
            return renderer.getResultFboWidth();
        }
        return 0;
    }

    public int getResultFboHeight() {
        if (renderer != null) {
            return renderer.getResultFboHeight();
        }
        return 0;
    }

    public int getLastTextureId() {
        if (renderer != null) {
            return renderer.getLastTextureID();
        }
        return 0;
    }

    public int getSegTextureId() {
        if (renderer != null) {
            return renderer.getSegTextureID();
        }
        return 0;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    /**
     * Has no null check, unlike most setters, so it must not be called after release().
     * setRenderState below has the same rule.
     */
    public void setCameraConfig(int[] previewSize, int[] viewSize, int rotation, int facing) {
        renderer.setCameraConfig(previewSize, viewSize, rotation, facing);
    }

    public void setRenderState(boolean paused, boolean clear) {
        renderer.setPauseState(paused, clear);
    }

    public void setFilterStrength(int level) {
        if (renderer != null) {
            // Percent to fraction: a level of 75 becomes 0.75.
            renderer.nativeChangeFilterStrength(level * 0.01F);
        }
    }

    public void setVignette(boolean enabled) {
        if (renderer != null) {
            renderer.nativeSetVignette(enabled);
        }
    }

    public void setBlurVignette(boolean enabled) {
        if (renderer != null) {
            renderer.nativeSetBlurVignette(enabled);
        }
    }

    public void onPause() {
        pause();
        bgmPlayer.pause();
        // The detector is static, so this disables the one made by the most recently built
        // instance.
        orientationDetector.disable();
    }

    public void onResume() {
        resume();
        bgmPlayer.resume();
        orientationDetector.enable();
    }

    public void release() {
        if (renderer != null) {
            // Nulling the renderer turns the null-checked setters into no-ops and makes the
            // getters return 0 or an empty string.
            renderer.release();
            renderer = null;
        }
        bgmPlayer.release();
        orientationDetector.disable();
    }

    public void setCameraInfo(int[] previewSize, int[] viewSize, int rotation, boolean isFront) {
        // Written to the static field, so it changes getOrientation() for every instance. The
        // rotation argument itself is not sent to the renderer; getCameraRotation() computes one
        // from the display instead.
        ARGearRenderer.screenRotation = rotation;
        this.isFrontCamera = isFront;
        // Facing is encoded as 1 for the front camera and 0 for the back.
        setCameraConfig(previewSize, viewSize, getCameraRotation(isFront), this.isFrontCamera ? 1 : 0);
    }

    /**
     * Same value as getLastTextureId().
     */
    public int getTextureId() {
        return getLastTextureId();
    }

    public void setItem(String item) {
        if (renderer != null) {
            renderer.setItem(item);
            // clearing the item also stops its background music
            if (item.equalsIgnoreCase("")) {
                bgmPlayer.stop();
            }
        }
    }

    public void addItem(String item) {
        if (renderer != null) {
            renderer.addItem(item);
        }
    }

    public void setFilter(String filter) {
        if (renderer != null) {
            renderer.setFilter(filter);
        }
    }

    public String getItemTitle() {
        if (renderer != null) {
            return renderer.getItemTitle();
        }
        return "";
    }

    public String getItemType() {
        if (renderer != null) {
            return renderer.getItemType();
        }
        return "";
    }

    public void setBeautyParams(float[] params) {
        if (renderer != null) {
            renderer.setBeautyAllParam(params);
        }
    }

    public void setBulgeFunType(int type) {
        if (renderer != null) {
            renderer.setBulgeFunType(type);
        }
    }

    public void setBulgeMode(boolean enabled) {
        if (renderer != null) {
            renderer.setBulgeMode(enabled);
        }
    }

    public void setStartBulge(boolean start) {
        if (renderer != null) {
            renderer.setStartBulge(start);
        }
    }

    /**
     * Its first three entries are passed to BgmPlayer.prepare() in onSurfaceChanged.
     */
    public native String[] getBGMinform();

    public native boolean isFaceRequired();

    public native int getTriggerFlag();

    public native void setDrawLandmarkInfo(int info);

    public native void setBeautyLevel(int level);

    public native void setFaceFilterEnabled(boolean enabled);

    public native void setDebugEnabled(boolean enabled);

    public native void setTriggerEnabled(boolean enabled);

    public native void setLandmarkEnabled(boolean enabled);

    public native void setProjectionMatrix(float[] matrix);

    public native void setOrientation(int orientation);
}
