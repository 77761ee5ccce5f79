/*
 * Sets up EGL on the default display and creates one context that shares objects with the given
 * context. If FLAG_TRY_GLES3 is set, a GLES 3 config and context are tried first, and GLES 2 is
 * the fallback. The constructor throws if neither attempt works. createContext sets config and
 * context only when it succeeds, so a null context tells the constructor that the attempt failed.
 * EglWindowSurface reads the package-private fields directly, so they must stay valid until
 * release clears them.
 */
package com.alraro.argear.encoder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;

/**
 * EGL display, config and context, sharing the given context.
 */
public class EglCore {

    /**
     * The surfaces will feed a video encoder.
     */
    public static final int FLAG_RECORDABLE = 0x01;
    /**
     * Ask for GLES 3 before falling back to GLES 2.
     */
    public static final int FLAG_TRY_GLES3 = 0x02;

    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Package-private so that EglWindowSurface can build surfaces on this display with the config
     * and context chosen here.
     */
    EGLDisplay display;
    EGLContext context;
    EGLConfig config;

    public EglCore(EGLContext sharedContext, int flags) {
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1].
        if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        if ((flags & FLAG_TRY_GLES3) != 0) {
            createContext(sharedContext, flags, 3, EGLExt.EGL_OPENGL_ES3_BIT_KHR);
        }
        // Context is still null here if GLES 3 was not requested or its attempt failed.
        if (context == null) {
            createContext(sharedContext, flags, 2, EGL14.EGL_OPENGL_ES2_BIT);
        }
        if (context == null) {
            throw new RuntimeException("unable to create EGL context");
        }
    }

    private void createContext(EGLContext sharedContext, int flags, int glVersion, int renderableType) {
        // Without FLAG_RECORDABLE the sixth key is EGL_NONE, which ends the list there, so the
        // trailing "1, EGL_NONE" is ignored.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config. If the call fails or finds none, the method
        // returns with both fields unchanged, so the caller falls back.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return;
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE};
        EGLContext created = EGL14.eglCreateContext(display, configs[0], sharedContext, contextAttributes, 0);
        // The eglGetError check also rejects a context handle returned while an EGL error was
        // raised.
        if (created != null && created != EGL14.EGL_NO_CONTEXT && EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
            // Config is stored only together with a created context, so the two always belong to
            // the same attempt.
            config = configs[0];
            context = created;
        }
    }

    public void release() {
        if (display != null && display != EGL14.EGL_NO_DISPLAY) {
            // Unbinds any current surfaces and context before destroying them.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // The fields are cleared even when the display was never valid.
        display = null;
        context = null;
        config = null;
    }
}
