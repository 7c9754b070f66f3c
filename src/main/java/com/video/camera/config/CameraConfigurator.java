/*
 * Prepares an opened Camera for video preview: it reads the camera's parameters, gets the
 * per-facing capabilities from CameraParamsProvider, sets the display orientation, picks a preview
 * size and writes the parameters back. One lazily created instance is shared, and each
 * configurePreview call replaces its stored context, camera and parameters. Any exception is
 * printed and swallowed, and the same camera object is returned either way.
 */
package com.video.camera.config;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import java.util.Iterator;
import java.util.List;

/**
 * 视频拍摄的时候配置好摄像头
 */
public class CameraConfigurator {
    private final String tag = CameraConfigurator.class.getSimpleName();

    /**
     * Shared provider singleton, whose per-facing capability cache outlives each configurePreview
     * call.
     */
    private CameraParamsProvider paramsProvider = CameraParamsProvider.getInstance();

    private static CameraConfigurator instance = null;
    private Context context;
    private Camera.Parameters previewParameters;
    private Camera camera;
    private CameraCapabilities cameraCapabilities;

    private CameraConfigurator() {}

    public static CameraConfigurator getInstance() {
        if (instance == null) {
            instance = new CameraConfigurator();
        }
        return instance;
    }

    public final Camera configurePreview(Context context, Camera camera, int cameraFacing) {
        this.context = context;
        this.camera = camera;
        try {
            if (null != this.camera) {
                this.previewParameters = this.camera.getParameters();
                cameraCapabilities = paramsProvider.getCapabilities(context, previewParameters, cameraFacing);
                // Casts the context, so it must be an Activity; otherwise the ClassCastException
                // lands in the catch below and no preview size is applied.
                CameraParamsProvider.setOrientation((Activity) context, camera, cameraFacing);

                List<Camera.Size> supportedParameters = camera.getParameters().getSupportedPreviewSizes();
                // prefer 640*480 when the camera supports it
                Camera.Size size = camera.new Size(640, 480);
                // Camera.Size equality compares width and height, so any supported 640x480 entry
                // matches.
                if (!supportedParameters.contains(size)) {
                    size = camera.getParameters().getPreferredPreviewSizeForVideo();
                }
                if (size != null) {
                    int maxPixels = size.width * size.height;
                    Iterator<Camera.Size> iterator = supportedParameters.iterator();
                    while (iterator.hasNext()) {
                        Camera.Size next = iterator.next();
                        // Drops sizes with more pixels than the chosen one, e.g. with 640x480
                        // chosen (307200 pixels) a 1280x720 entry (921600) is removed.
                        if (next.width * next.height > maxPixels) {
                            iterator.remove();
                        }
                    }
                }
                com.le.utils.common.LogUtil.log(tag, "preview width=" + size.width + "preview height=" + size.height);
                // The size is applied to the stored Parameters copy, which takes effect only after
                // the setParameters call that follows.
                previewParameters.setPreviewSize(size.width, size.height);
                camera.setParameters(this.previewParameters);
            }
        } catch (Exception e) {
            // Failures are printed only; the caller gets the camera back whether or not the
            // parameters were applied.
            e.printStackTrace();
        }
        return this.camera;
    }
}
