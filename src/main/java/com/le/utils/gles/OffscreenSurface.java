package com.le.utils.gles;

/**
 * A pbuffer surface of a fixed size, for drawing that is read back with glReadPixels.
 */
public final class OffscreenSurface extends EglSurfaceBase {
    /**
     * Kept so recreate can make a surface of the same size.
     */
    private final int width;
    private final int height;

    public OffscreenSurface(final EglCore eglCore, final int width, final int height) {
        super(eglCore);
        this.width = width;
        this.height = height;
        this.createOffscreenSurface(width, height);
    }

    @Override
    public void recreate(final EglCore newEglCore) {
        // createOffscreenSurface throws unless releaseEglSurface was called first.
        this.eglCore = newEglCore;
        this.createOffscreenSurface(this.width, this.height);
    }
}
