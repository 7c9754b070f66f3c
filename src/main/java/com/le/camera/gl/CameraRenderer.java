package com.le.camera.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.le.callback.ValueListener;
import com.le.filter.gles.FilterBridge;
import com.le.filter.gles.FilterType;
import com.le.filter.gles.FilterTypeNames;
import com.le.utils.common.Logger;
import com.le.utils.gles.EglObject;
import com.le.utils.gles.FrameDrawer;
import com.le.utils.gles.GlUtil;
import com.le.utils.gles.ProgramType;
import com.le.utils.gles.TextureProgram;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of CameraGLView, on its GL thread: makes the camera's OES texture and SurfaceTexture,
 * and on each frame filters the texture, draws it with the mirror and rotation set and, while
 * capture is on, feeds the encoder.
 */
final class CameraRenderer implements GLSurfaceView.Renderer {
    /**
     * An odd frame type gives FilterBridge a single filter stage after the format filter.
     */
    private static final int FRAME_TYPE_SINGLE = 3;

    private final CameraGLView view;
    GlCallback glCallback;
    ValueListener errorListener;
    String filterName = "";
    volatile FilterType filterType = FilterType.DEFAULT;
    volatile int intensity = 0;
    volatile boolean mirror = false;
    volatile int rotation = 0;
    int previewWidth;
    int previewHeight;
    int surfaceWidth;
    int surfaceHeight;
    volatile boolean captureEnabled = false;

    SurfaceTexture surfaceTexture;
    int textureId;
    volatile EglObject eglObject;
    private FilterBridge filter;
    private int filterWidth;
    private int filterHeight;
    /**
     * Set when recording goes on over a new GL context, which the encoder must then share.
     */
    volatile boolean resumePending = false;
    private FrameDrawer drawer;
    /**
     * Set when the view pauses; a surface that comes back without onSurfaceCreated kept its EGL
     * context and so the texture, which is handed on again.
     */
    volatile boolean paused = false;
    private long firstFrameNs = -1;
    volatile long encodedTimeMs = 0;
    private final float[] stMatrix = new float[16];
    private final float[] drawMatrix = new float[16];
    private final float[] viewMatrix = new float[16];

    CameraRenderer(CameraGLView view) {
        this.view = view;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The filter's textures belonged to the lost context; they are freed before new ones are
        // made, so no new texture name is freed with them.
        if (filter != null) {
            filter.dispose();
            filter = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        textureId = GlUtil.createTextureObject(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(textureId);
        eglObject = EglObject.fromCurrentContext();
        drawer = new FrameDrawer(new TextureProgram(ProgramType.TEXTURE_2D));
        paused = false;
        resumePending = CameraGLView.encoder != null && CameraGLView.encoder.isRunning();
        if (glCallback != null) {
            glCallback.onSurfaceTextureCreated(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        if (paused) {
            paused = false;
            if (glCallback != null) {
                glCallback.onSurfaceTextureCreated(surfaceTexture);
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(stMatrix);
            if (filter != null && (filterWidth != previewWidth || filterHeight != previewHeight)) {
                filter.dispose();
                filter = null;
            }
            if (filter == null) {
                filter = new FilterBridge(filterName, previewWidth, previewHeight, textureId, FRAME_TYPE_SINGLE);
                filterWidth = previewWidth;
                filterHeight = previewHeight;
            }
            if (resumePending) {
                // The encoder draws this thread's textures, so it shares the current context.
                resumePending = false;
                if (CameraGLView.encoder != null && CameraGLView.encoder.isRunning()) {
                    CameraGLView.encoder.setSharedContext(eglObject);
                }
            }
            int output = filter.draw(FilterTypeNames.getName(filterType), null, 1.0f, textureId, intensity);

            // Texture coordinates are turned about the centre by the rotation, and flipped
            // left to right when mirrored, after the SurfaceTexture's own transform.
            Matrix.setIdentityM(viewMatrix, 0);
            Matrix.translateM(viewMatrix, 0, 0.5f, 0.5f, 0f);
            Matrix.rotateM(viewMatrix, 0, rotation, 0f, 0f, 1f);
            Matrix.scaleM(viewMatrix, 0, mirror ? -1f : 1f, 1f, 1f);
            Matrix.translateM(viewMatrix, 0, -0.5f, -0.5f, 0f);
            Matrix.multiplyMM(drawMatrix, 0, stMatrix, 0, viewMatrix, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            drawer.drawFrame(output, drawMatrix, surfaceWidth, surfaceHeight);

            if (captureEnabled && CameraGLView.encoder != null && CameraGLView.encoder.isRunning()) {
                long timestamp = surfaceTexture.getTimestamp();
                CameraGLView.encoder.setTextureId(output);
                CameraGLView.encoder.feedFrame(surfaceTexture, timestamp);
                if (timestamp != 0) {
                    if (firstFrameNs < 0) {
                        firstFrameNs = timestamp;
                    }
                    encodedTimeMs = (timestamp - firstFrameNs) / 1000000L;
                }
            }
        } catch (RuntimeException e) {
            Logger.error("CameraRenderer", "draw frame failed: " + e.getMessage());
            // Told on the UI thread: a listener that pauses the view would wait on this thread.
            final ValueListener listener = errorListener;
            if (listener != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onValue(1);
                    }
                });
            }
        }
    }

    /**
     * A new recording counts its time from its own first frame.
     */
    void resetTime() {
        firstFrameNs = -1;
        encodedTimeMs = 0;
    }
}
