/*
 * Builds one of two shader programs and looks up its attribute and uniform locations once. Both
 * programs sample a GL_TEXTURE_2D. draw binds the texture on unit 0 and feeds separate position
 * and texture-coordinate buffers. It then draws a triangle strip and restores the program, texture
 * and attribute state. The flip variant negates each vertex's y, so the output comes out upside
 * down. A context must be current for construction, draw and release.
 */
package com.le.utils.gles;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GL program that draws a texture of its ProgramType over a quad, the texture coordinates
 * transformed by a matrix such as SurfaceTexture.getTransformMatrix gives.
 */
public final class TextureProgram {
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * Negating y mirrors the quad vertically, while texture coordinates are computed as in
     * VERTEX_SHADER.
     */
    private static final String VERTEX_SHADER_FLIP =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = vec4(aPosition.x, -aPosition.y, aPosition.zw);\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * sTexture is never set, so it keeps its default of 0, which is the unit that draw activates.
     */
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private int programHandle;
    private final int textureTarget;
    private final int uTexMatrixLoc;
    private final int aPositionLoc;
    private final int aTextureCoordLoc;

    public TextureProgram(final ProgramType programType) {
        switch (programType) {
            case TEXTURE_2D:
                this.textureTarget = GLES20.GL_TEXTURE_2D;
                this.programHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
                break;
            case TEXTURE_2D_UPDOWN_FLIP:
                this.textureTarget = GLES20.GL_TEXTURE_2D;
                this.programHandle = GlUtil.createProgram(VERTEX_SHADER_FLIP, FRAGMENT_SHADER_2D);
                break;
            default:
                throw new RuntimeException("Unhandled type " + programType);
        }
        this.aPositionLoc = GLES20.glGetAttribLocation(this.programHandle, "aPosition");
        this.aTextureCoordLoc = GLES20.glGetAttribLocation(this.programHandle, "aTextureCoord");
        this.uTexMatrixLoc = GLES20.glGetUniformLocation(this.programHandle, "uTexMatrix");
    }

    /**
     * Deletes the program; the EGL context it was made in must be current.
     */
    public void release() {
        GLES20.glDeleteProgram(this.programHandle);
        // -1 marks the handle as released after the delete.
        this.programHandle = -1;
    }

    /**
     * Draws vertexCount vertices (2 floats each) as a triangle strip with the texture bound.
     */
    public void draw(final FloatBuffer vertexBuffer, final int vertexCount, final float[] texMatrix, final FloatBuffer texBuffer, final int textureId) {
        // Throws on any error left by earlier GL calls, so that error is not blamed on this draw.
        GlUtil.checkGlError("draw start");
        GLES20.glUseProgram(this.programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(this.textureTarget, textureId);
        GLES20.glUniformMatrix4fv(this.uTexMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(this.aPositionLoc);
        // Stride 8 is two 4-byte floats per vertex, matching the packing of
        // GlUtil.createFloatBuffer.
        GLES20.glVertexAttribPointer(this.aPositionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(this.aTextureCoordLoc);
        // aTextureCoord is declared vec4 but gets 2 floats per vertex; GL fills z=0 and w=1, so
        // the matrix's translation column applies, and an identity matrix leaves (1,0) at (1,0).
        GLES20.glVertexAttribPointer(this.aTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
        // With FrameDrawer's 4 vertices, the strip gives the two triangles of the full-viewport
        // quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GlUtil.checkGlError("glDrawArrays");
        // Disabling the arrays and unbinding afterwards keeps this draw's state from affecting
        // other GL code on the context.
        GLES20.glDisableVertexAttribArray(this.aPositionLoc);
        GLES20.glDisableVertexAttribArray(this.aTextureCoordLoc);
        GLES20.glBindTexture(this.textureTarget, 0);
        GLES20.glUseProgram(0);
    }
}
