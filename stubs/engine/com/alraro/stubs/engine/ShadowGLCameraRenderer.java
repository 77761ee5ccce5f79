/*
 * Stand-in for the native engine's GL camera renderer (the vendor's library "argear", not in this
 * project): a Robolectric shadow that keeps what it is told and hands out texture and framebuffer
 * ids from GLES20, as the engine's renderer draws the camera frame, item, filter and beauty into
 * its result framebuffer at the surface's size.
 */
package com.alraro.stubs.engine;

import android.opengl.GLES20;

import com.alraro.argear.sdk.renderer.GLCameraRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLCameraRenderer.class)
public class ShadowGLCameraRenderer {

    public int surfaceWidth;
    public int surfaceHeight;
    public int resultFboId;
    public int lastTextureId;
    public int segTextureId;
    public int drawnFrames;
    public boolean resumed;
    public boolean paused;
    public boolean released;
    public int[] previewSize;
    public int[] viewSize;
    public int rotation;
    public int facing;
    public float filterStrength;
    public boolean vignette;
    public boolean blurVignette;
    public String item = "";
    public final List<String> addedItems = new ArrayList<>();
    public String filter = "";
    public float[] beautyParams;
    public int bulgeFunType;
    public boolean bulgeMode;
    public boolean startBulge;

    @Implementation
    protected void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        if (resultFboId == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            resultFboId = ids[0];
            GLES20.glGenTextures(1, ids, 0);
            lastTextureId = ids[0];
            GLES20.glGenTextures(1, ids, 0);
            segTextureId = ids[0];
        }
    }

    @Implementation
    protected void onDrawFrame(GL10 gl) {
        if (!paused && !released) {
            drawnFrames++;
        }
    }

    @Implementation
    protected void onPause() {
        resumed = false;
    }

    @Implementation
    protected void onResume() {
        resumed = true;
    }

    @Implementation
    protected void setPauseState(boolean paused, boolean clear) {
        this.paused = paused;
    }

    @Implementation
    protected int getResultFboID() {
        return resultFboId;
    }

    @Implementation
    protected int getResultFboWidth() {
        return surfaceWidth;
    }

    @Implementation
    protected int getResultFboHeight() {
        return surfaceHeight;
    }

    @Implementation
    protected int getLastTextureID() {
        return lastTextureId;
    }

    @Implementation
    protected int getSegTextureID() {
        return segTextureId;
    }

    @Implementation
    protected void setCameraConfig(int[] previewSize, int[] viewSize, int rotation, int facing) {
        this.previewSize = previewSize.clone();
        this.viewSize = viewSize.clone();
        this.rotation = rotation;
        this.facing = facing;
    }

    @Implementation
    protected void nativeChangeFilterStrength(float strength) {
        filterStrength = strength;
    }

    @Implementation
    protected void nativeSetVignette(boolean enabled) {
        vignette = enabled;
    }

    @Implementation
    protected void nativeSetBlurVignette(boolean enabled) {
        blurVignette = enabled;
    }

    @Implementation
    protected void release() {
        released = true;
    }

    @Implementation
    protected void setItem(String item) {
        this.item = item;
        addedItems.clear();
    }

    @Implementation
    protected void addItem(String item) {
        addedItems.add(item);
    }

    @Implementation
    protected void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * The item folder's name.
     */
    @Implementation
    protected String getItemTitle() {
        return item.isEmpty() ? "" : new File(item).getName();
    }

    @Implementation
    protected String getItemType() {
        return item.isEmpty() ? "" : "item";
    }

    @Implementation
    protected void setBeautyAllParam(float[] params) {
        beautyParams = params.clone();
    }

    @Implementation
    protected void setBulgeFunType(int type) {
        bulgeFunType = type;
    }

    @Implementation
    protected void setBulgeMode(boolean enabled) {
        bulgeMode = enabled;
    }

    @Implementation
    protected void setStartBulge(boolean start) {
        startBulge = start;
    }
}
