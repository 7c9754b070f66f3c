/*
 * Compiles and links shader programs, checks GL errors, creates textures and fills direct float
 * buffers for TextureProgram and FrameDrawer. On a compile or link failure the program and shader
 * helpers log the reason and return 0. A pending GL error at a checked point throws a
 * RuntimeException. Every call needs a GL context current on the calling thread.
 */
package com.le.utils.gles;

import android.opengl.GLES20;

import com.le.utils.common.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES 2 helpers.
 */
public final class GlUtil {
    private static final String TAG = "GlUtil";

    private GlUtil() {
    }

    /**
     * Links a program from the two shader sources; 0 when a shader does not compile or the
     * program does not link (the reason is logged).
     */
    public static int createProgram(final String vertexSource, final String fragmentSource) {
        final int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        // loadShader has already deleted a shader that failed, so nothing is left to free here.
        if (vertexShader == 0) {
            return 0;
        }
        final int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // Frees the compiled vertex shader, which would otherwise leak because no program
            // exists yet to hold it.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        // checkGlError throws on a GL error, so this branch only logs when creation returns 0
        // without one.
        if (program == 0) {
            Logger.error(TAG, "Could not create program");
        } else {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Logger.error(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Deleting after linking only flags the shaders; they live on while attached to the
        // program and are freed with it, or here at once if linking failed.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(final int shaderType, final String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        final int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // 0 is GL_FALSE, a failed compile; the shader is deleted, so the caller only sees 0.
        if (compiled[0] == 0) {
            Logger.error(TAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Throws when GL reports an error for the operation op.
     */
    public static void checkGlError(final String op) {
        // glGetError returns and clears one error flag per call, so only one pending error is
        // reported.
        final int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            final String msg = op + ": glError 0x" + Integer.toHexString(error);
            Logger.error(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * A texture of the given target (GL_TEXTURE_2D, or GL_TEXTURE_EXTERNAL_OES for a camera
     * SurfaceTexture) with linear filtering and edges clamped.
     */
    public static int createTextureObject(final int textureTarget) {
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");
        final int texId = textures[0];
        // The texture stays bound to textureTarget on the active unit after this method returns.
        GLES20.glBindTexture(textureTarget, texId);
        checkGlError("glBindTexture " + texId);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
        return texId;
    }

    static FloatBuffer createFloatBuffer(final float[] coords) {
        // Uses four bytes per float, so 8 coordinates give 32 bytes; the buffer is direct and in
        // native order so that glVertexAttribPointer can read it.
        final FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords);
        // Rewinds after put so that GL reads from the first coordinate.
        fb.position(0);
        return fb;
    }
}
