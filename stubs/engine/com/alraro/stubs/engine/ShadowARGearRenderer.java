/*
 * Stand-in for the native half of ARGearRenderer (the vendor's engine library "argear", not in
 * this project): a Robolectric shadow that keeps the settings it is given, finds the current
 * item's background music in the item's folder, and raises the trigger flag while triggers are on
 * and a face is tracked.
 */
package com.alraro.stubs.engine;

import com.alraro.argear.sdk.ARGearRenderer;
import com.alraro.argear.sdk.utils.FileUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@Implements(ARGearRenderer.class)
public class ShadowARGearRenderer {

    private static final String[] SOUND_EXTENSIONS = {".mp3", ".m4a", ".aac", ".ogg", ".wav"};

    @RealObject
    private ARGearRenderer realRenderer;

    public int drawLandmarkInfo;
    public int beautyLevel;
    public boolean faceFilterEnabled;
    public boolean debugEnabled;
    public boolean triggerEnabled;
    public boolean landmarkEnabled;
    public float[] projectionMatrix;
    public int orientation;

    /**
     * The GL renderer's shadow, or null once released.
     */
    public ShadowGLCameraRenderer glRenderer() {
        Object renderer = ReflectionHelpers.getField(realRenderer, "renderer");
        return renderer == null ? null : Shadow.extract(renderer);
    }

    /**
     * {item folder, a sound file in it, "1" to loop}, or empty strings.
     */
    @Implementation
    public String[] getBGMinform() {
        ShadowGLCameraRenderer gl = glRenderer();
        if (gl != null && !gl.item.isEmpty()) {
            File folder = new File(FileUtils.getItemsDir() + gl.item);
            String[] files = folder.list();
            if (files != null) {
                for (String file : files) {
                    for (String extension : SOUND_EXTENSIONS) {
                        if (file.toLowerCase().endsWith(extension)) {
                            return new String[]{folder.getAbsolutePath(), file, "1"};
                        }
                    }
                }
            }
        }
        return new String[]{"", "", ""};
    }

    @Implementation
    public boolean isFaceRequired() {
        ShadowGLCameraRenderer gl = glRenderer();
        return gl != null && !gl.item.isEmpty();
    }

    @Implementation
    public int getTriggerFlag() {
        return triggerEnabled && ShadowARGearSDK.faceCount > 0 ? 1 : 0;
    }

    @Implementation
    public void setDrawLandmarkInfo(int info) {
        drawLandmarkInfo = info;
    }

    @Implementation
    public void setBeautyLevel(int level) {
        beautyLevel = level;
    }

    @Implementation
    public void setFaceFilterEnabled(boolean enabled) {
        faceFilterEnabled = enabled;
    }

    @Implementation
    public void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    @Implementation
    public void setTriggerEnabled(boolean enabled) {
        triggerEnabled = enabled;
    }

    @Implementation
    public void setLandmarkEnabled(boolean enabled) {
        landmarkEnabled = enabled;
    }

    @Implementation
    public void setProjectionMatrix(float[] matrix) {
        projectionMatrix = matrix.clone();
    }

    @Implementation
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
