package com.le.camera.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;

import com.le.audio.AudioSink;
import com.le.callback.ValueListener;
import com.le.encoder.EncoderConfig;
import com.le.encoder.EncoderListener;
import com.le.encoder.output.TextureMovieEncoder;
import com.le.filter.gles.FilterType;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview on a GLSurfaceView. CameraRenderer draws each camera frame through the filter
 * and, while recording, hands it to the one TextureMovieEncoder, which writes to the streams that
 * startRecording gets.
 */
public class CameraGLView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, AudioSink {
    static TextureMovieEncoder encoder;
    private static EncoderListener encoderListener;
    /**
     * Model prefixes of devices that keep the EGL context over a pause, so switching cameras
     * keeps the GL objects.
     */
    private static final List<String> whiteList = new ArrayList<String>();

    private final CameraRenderer renderer;
    private int videoWidth;
    private int videoHeight;
    private int bitrate;

    public CameraGLView(Context context) {
        super(context);
        renderer = new CameraRenderer(this);
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * @param name name of the filter pipeline
     */
    public final void setup(String name) {
        renderer.filterName = name;
    }

    public final void setGlCallback(GlCallback callback) {
        renderer.glCallback = callback;
    }

    /**
     * Takes effect for the encoder that initEncoder makes next.
     */
    public final void setEncoderErrorListener(EncoderListener listener) {
        encoderListener = listener;
    }

    /**
     * Gets a non-zero value when a frame cannot be drawn.
     */
    public final void setRenderErrorListener(ValueListener listener) {
        renderer.errorListener = listener;
    }

    /**
     * A running encoder is kept; otherwise a new one is made with the encoder listener set.
     */
    public static void initEncoder() {
        if (encoder != null && encoder.isRunning()) {
            return;
        }
        encoder = new TextureMovieEncoder();
        if (encoderListener != null) {
            encoder.addListener(encoderListener);
        }
    }

    public static void addWhiteList(String modelPrefix) {
        synchronized (whiteList) {
            if (!whiteList.contains(modelPrefix)) {
                whiteList.add(modelPrefix);
            }
        }
    }

    private static boolean isWhiteListed() {
        synchronized (whiteList) {
            for (String prefix : whiteList) {
                if (Build.MODEL != null && Build.MODEL.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resumes the view for the opened camera; the renderer then hands the camera texture to the
     * GlCallback.
     */
    public final void startPreview(Camera camera) {
        if (camera == null) {
            throw new IllegalArgumentException("no camera to preview");
        }
        setPreserveEGLContextOnPause(isWhiteListed());
        onResume();
    }

    public final void stopPreview() {
        renderer.paused = true;
        onPause();
    }

    public final void setPreviewSize(int width, int height) {
        renderer.previewWidth = width;
        renderer.previewHeight = height;
    }

    public final void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    /**
     * Degrees the preview is turned by when drawn.
     */
    public final void setPreviewRotation(int degrees) {
        renderer.rotation = degrees;
    }

    @Override
    public final void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public final void setIntensity(int intensity) {
        renderer.intensity = intensity;
    }

    public final void setFilterType(FilterType type) {
        renderer.filterType = type;
    }

    /**
     * @param mirror true draws the preview flipped left to right
     */
    public final void setMirror(boolean mirror) {
        renderer.mirror = mirror;
    }

    /**
     * Recording goes on over the next GL context: the encoder shares it from the next frame.
     */
    public final void resumeRecording() {
        renderer.resumePending = true;
    }

    /**
     * Frames are fed to the encoder from now on.
     */
    public final void enableCapture() {
        renderer.captureEnabled = true;
    }

    /**
     * Time in milliseconds of the last frame handed to the encoder, from the first frame of the
     * recording: the stream's video clock.
     */
    public final long getEncodedTimeMs() {
        return renderer.encodedTimeMs;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    @Override
    public final void startRecording(FileOutputStream videoOutput, FileOutputStream audioOutput) {
        renderer.resetTime();
        encoder.startRecording(new EncoderConfig(videoOutput, audioOutput, videoWidth, videoHeight, bitrate, renderer.eglObject));
    }

    @Override
    public final void stopRecord() {
        final TextureMovieEncoder movieEncoder = encoder;
        if (movieEncoder == null) {
            return;
        }
        if ("MovieEncoderBase".equals(Thread.currentThread().getName())) {
            // An encoder event asks for the stop on the encoder's own thread, where waiting for
            // that thread to end would never return.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    movieEncoder.stopRecording();
                }
            }).start();
            return;
        }
        movieEncoder.stopRecording();
    }
}
