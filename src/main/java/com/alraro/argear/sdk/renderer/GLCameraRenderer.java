/*
 * The constructor keeps nothing, and every other method is native. Any call beyond construction
 * therefore needs the engine library loaded first, or it throws UnsatisfiedLinkError.
 * onSurfaceChanged and onDrawFrame take the same GL10 argument that GLSurfaceView.Renderer
 * callbacks receive.
 */
package com.alraro.argear.sdk.renderer;

import android.content.Context;

import com.alraro.argear.sdk.callback.RendererCallback;

import javax.microedition.khronos.opengles.GL10;

/**
 * Java face of the engine's GL camera renderer; its work is done in the native engine library,
 * which ARGearSDK loads.
 */
public class GLCameraRenderer {

    /**
     * The context, callback and type are ignored here; no Java state is set up.
     */
    public GLCameraRenderer(Context context, RendererCallback callback, int type) {
    }

    public native void onSurfaceChanged(GL10 gl, int width, int height);

    public native void onDrawFrame(GL10 gl);

    public native void onPause();

    public native void onResume();

    public native void setPauseState(boolean paused, boolean clear);

    public native int getResultFboID();

    public native int getResultFboWidth();

    public native int getResultFboHeight();

    public native int getLastTextureID();

    public native int getSegTextureID();

    public native void setCameraConfig(int[] previewSize, int[] viewSize, int rotation, int facing);

    public native void nativeChangeFilterStrength(float strength);

    public native void nativeSetVignette(boolean enabled);

    public native void nativeSetBlurVignette(boolean enabled);

    public native void release();

    public native void setItem(String item);

    public native void addItem(String item);

    public native void setFilter(String filter);

    public native String getItemTitle();

    public native String getItemType();

    public native void setBeautyAllParam(float[] params);

    public native void setBulgeFunType(int type);

    public native void setBulgeMode(boolean enabled);

    public native void setStartBulge(boolean start);
}
