package com.le.utils.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL surface of an EglCore: draw after makeCurrent, show or submit with swapBuffers.
 */
public abstract class EglSurfaceBase {
    protected EglCore eglCore;
    /**
     * EGL_NO_SURFACE means none is held; both create methods require it.
     */
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    protected EglSurfaceBase(final EglCore eglCore) {
        this.eglCore = eglCore;
    }

    protected void createWindowSurface(final Object surface) {
        // One surface per object: release it before creating another.
        if (this.eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        this.eglSurface = this.eglCore.createWindowSurface(surface);
    }

    protected void createOffscreenSurface(final int width, final int height) {
        if (this.eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("surface already created");
        }
        this.eglSurface = this.eglCore.createOffscreenSurface(width, height);
    }

    /**
     * Releases the EGL surface only; the EglCore stays, so the surface can be recreated.
     */
    public void releaseEglSurface() {
        // Resetting afterwards lets createWindowSurface or recreate make a new surface on the same
        // object.
        this.eglCore.releaseSurface(this.eglSurface);
        this.eglSurface = EGL14.EGL_NO_SURFACE;
    }

    public void release() {
        this.releaseEglSurface();
    }

    /**
     * Builds the surface again on a new EglCore, after the old one was released.
     */
    public abstract void recreate(EglCore newEglCore);

    public void makeCurrent() {
        // Binds this surface with the EglCore's context on the calling thread, and throws if EGL
        // refuses.
        this.eglCore.makeCurrent(this.eglSurface);
    }

    public boolean swapBuffers() {
        return this.eglCore.swapBuffers(this.eglSurface);
    }
}
