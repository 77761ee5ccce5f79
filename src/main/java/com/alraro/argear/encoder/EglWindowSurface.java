/*
 * Wraps a Surface in an EGL window surface using the core's display, config and context, so the
 * EglCore must not be released before this object. For each frame the caller calls makeCurrent,
 * draws, calls setPresentationTime and then swapBuffers. release destroys the EGL surface, and
 * releases the Surface too when releaseSurface says this object owns it.
 */
package com.alraro.argear.encoder;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * EGL window surface over a Surface, such as a video encoder's input.
 */
public class EglWindowSurface {

    private EglCore eglCore;
    private EGLSurface eglSurface;
    private Surface surface;
    /**
     * True when this object owns the Surface and must release it.
     */
    private final boolean releaseSurface;

    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        int[] attributes = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglCore.display, eglCore.config, surface, attributes, 0);
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Attaches nsecs as the timestamp of the frame that the next swapBuffers submits.
     */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglCore.display, eglSurface, nsecs);
    }

    /**
     * Returns false instead of throwing when the swap fails.
     */
    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglCore.display, eglSurface);
    }

    public void release() {
        EGL14.eglDestroySurface(eglCore.display, eglSurface);
        eglSurface = null;
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
        eglCore = null;
    }
}
