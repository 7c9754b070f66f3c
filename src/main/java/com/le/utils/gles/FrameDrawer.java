package com.le.utils.gles;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a TextureProgram.
 */
public final class FrameDrawer {
    /**
     * Four corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right), two
     * floats each.
     */
    private static final float[] FULL_RECT_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * Same corner order, so the whole texture covers the whole viewport before texMatrix is
     * applied.
     */
    private static final float[] FULL_RECT_TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
    /**
     * Direct, native-order buffers as glVertexAttribPointer needs; they are made once and reused
     * for every frame.
     */
    private final FloatBuffer vertexBuffer = GlUtil.createFloatBuffer(FULL_RECT_COORDS);
    private final FloatBuffer texBuffer = GlUtil.createFloatBuffer(FULL_RECT_TEX_COORDS);
    private TextureProgram program;

    public FrameDrawer(final TextureProgram program) {
        this.program = program;
    }

    /**
     * doEglCleanup false when the EGL context is about to be destroyed anyway, so the program is
     * only dropped.
     */
    public void release(final boolean doEglCleanup) {
        // A null program means it is already released, so a second call does nothing.
        if (this.program != null) {
            if (doEglCleanup) {
                this.program.release();
            }
            this.program = null;
        }
    }

    /**
     * Draws textureId into a width x height viewport; texMatrix transforms the texture coordinates.
     */
    public void drawFrame(final int textureId, final float[] texMatrix, final int width, final int height) {
        GLES20.glViewport(0, 0, width, height);
        // 8 floats / 2 = 4 vertices.
        this.program.draw(this.vertexBuffer, FULL_RECT_COORDS.length / 2, texMatrix, this.texBuffer, textureId);
    }
}
