package com.le.utils.gles;

import android.opengl.EGL14;
import android.opengl.EGLContext;

/**
 * An EGL context handed from the camera's GL thread to the encoder, which shares it.
 */
public final class EglObject {
    /**
     * Only a reference: nothing here creates or destroys the context.
     */
    private final EGLContext context;

    public EglObject(EGLContext context) {
        this.context = context;
    }

    /**
     * The context current on the calling thread (EGL_NO_CONTEXT where there is none).
     */
    public static EglObject fromCurrentContext() {
        // On a thread with no current context this wraps EGL_NO_CONTEXT, which EglCore treats as
        // sharing nothing.
        return new EglObject(EGL14.eglGetCurrentContext());
    }

    public EGLContext getContext() {
        return context;
    }

    /**
     * Sets up the filter library's EGL helpers; it lives in libfilter, loaded just before it.
     */
    public static native void eglUtilInit();
}
