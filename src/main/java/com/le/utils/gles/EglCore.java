/*
 * The constructor sets up the default EGL display, an RGBA 8-bit GLES 2 config and a context,
 * which can share another context; window or pbuffer surfaces for EglSurfaceBase subclasses are
 * then created on that config. A caller makes a surface current before drawing and swaps it to
 * present. Failures in setup, surface creation or makeCurrent throw RuntimeException. Surfaces
 * must be destroyed before release(), which tears down the context and the display.
 */
package com.le.utils.gles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL display, config and GLES 2 context. Flag 1 asks for a config that can record to a
 * MediaCodec input surface.
 */
public final class EglCore {
    private static final int FLAG_RECORDABLE = 1;
    // EGL_RECORDABLE_ANDROID from EGLExt, which EGL14 does not define.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;

    /**
     * A null shared object means no sharing.
     */
    public EglCore(final EglObject sharedContext, final int flags) {
        // Sharing the caller's context lets textures created there be sampled in this context.
        final EGLContext shared = (sharedContext == null) ? EGL14.EGL_NO_CONTEXT : sharedContext.getContext();
        this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("unable to get EGL14 display");
        }
        final int[] version = new int[2];
        if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
            this.eglDisplay = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14");
        }
        // Without FLAG_RECORDABLE this pair becomes EGL_NONE, 1, and EGL_NONE ends the list there,
        // so the recordable attribute is left out rather than set to false; with flags 1 the list
        // ends with EGL_RECORDABLE_ANDROID, 1, EGL_NONE.
        final int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                (flags & FLAG_RECORDABLE) != 0 ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
                EGL14.EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] numConfigs = new int[1];
        // Asks for at most one config and takes the first match; the call can succeed with zero
        // matches, so the count is checked as well.
        if (!EGL14.eglChooseConfig(this.eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] <= 0) {
            throw new RuntimeException("unable to find a suitable EGLConfig");
        }
        this.eglConfig = configs[0];
        // Requests a GLES 2 context, matching EGL_OPENGL_ES2_BIT in the config.
        final int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        this.eglContext = EGL14.eglCreateContext(this.eglDisplay, this.eglConfig, shared, contextAttribs, 0);
        // eglCreateContext returns EGL_NO_CONTEXT on failure; this check turns that into an
        // exception.
        checkEglError("eglCreateContext");
    }

    /**
     * Destroys the context and lets go of the display. Surfaces must be released first.
     */
    public void release() {
        if (this.eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Detaches the context from this thread first, so destroying it is not deferred while
            // it is still current.
            EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(this.eglDisplay);
        }
        // These are cleared even when the display was never set, so a second release() skips the
        // EGL calls.
        this.eglDisplay = EGL14.EGL_NO_DISPLAY;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
        this.eglConfig = null;
    }

    /**
     * surface is a Surface or a SurfaceTexture.
     */
    public EGLSurface createWindowSurface(final Object surface) {
        final int[] surfaceAttribs = {EGL14.EGL_NONE};
        final EGLSurface eglSurface = EGL14.eglCreateWindowSurface(this.eglDisplay, this.eglConfig, surface, surfaceAttribs, 0);
        // The EGL error is checked before the null test, so a failure reports its error code
        // instead of the generic message.
        checkEglError("eglCreateWindowSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public EGLSurface createOffscreenSurface(final int width, final int height) {
        final int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        final EGLSurface eglSurface = EGL14.eglCreatePbufferSurface(this.eglDisplay, this.eglConfig, surfaceAttribs, 0);
        checkEglError("eglCreatePbufferSurface");
        if (eglSurface == null) {
            throw new RuntimeException("surface was null");
        }
        return eglSurface;
    }

    public void releaseSurface(final EGLSurface eglSurface) {
        EGL14.eglDestroySurface(this.eglDisplay, eglSurface);
    }

    public void makeCurrent(final EGLSurface eglSurface) {
        if (!EGL14.eglMakeCurrent(this.eglDisplay, eglSurface, eglSurface, this.eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    /**
     * Returns false instead of throwing, which leaves the handling of a failed present to the
     * caller.
     */
    public boolean swapBuffers(final EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(this.eglDisplay, eglSurface);
    }

    private static void checkEglError(final String msg) {
        // eglGetError reports the most recent EGL call on this thread, so it must come directly
        // after the call being checked.
        final int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
