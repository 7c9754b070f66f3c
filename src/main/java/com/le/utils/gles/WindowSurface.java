package com.le.utils.gles;

import android.view.Surface;

/**
 * An EGL window surface on a Surface, such as a MediaCodec input surface.
 */
public final class WindowSurface extends EglSurfaceBase {
    private Surface surface;

    public WindowSurface(final EglCore eglCore, final Surface surface) {
        super(eglCore);
        this.createWindowSurface(surface);
        // Kept after creation so recreate can make a new EGL surface on it.
        this.surface = surface;
    }

    /**
     * Also releases the Surface.
     */
    @Override
    public void release() {
        // The EGL surface goes first, then the Surface it draws into.
        this.releaseEglSurface();
        if (this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
    }

    @Override
    public void recreate(final EglCore newEglCore) {
        // Works only after releaseEglSurface; release drops the Surface this needs.
        this.eglCore = newEglCore;
        this.createWindowSurface(this.surface);
    }
}
