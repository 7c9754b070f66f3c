/*
 * Records which camera features a device supports, seeded in the constructor from
 * Camera.Parameters and then narrowed by the setters and disable methods. Torch and auto focus are
 * found by searching the reported flash and focus mode lists, while zoom and smooth zoom come
 * straight from the parameters. The other fields keep their defaults until a caller changes them.
 */
package com.video.camera.config;

import android.hardware.Camera;

import java.io.Serializable;
import java.util.List;

/**
 * 相机配置类 相机硬件可能不支持的参数
 */
public final class CameraCapabilities implements Serializable {
    /**
     * Starts false and becomes true only when "torch" is among the reported flash modes;
     * disableTorch can clear it again.
     */
    private boolean torchEnabled = false;
    private boolean autoFocusSupported = false;
    private boolean zoomSupported = false;// 是否支持zoom
    /**
     * Stays 0 unless the parameters report zoom support.
     */
    private int maxZoom;
    private boolean smoothZoomSupported = false;// 是否支持smooth zoom
    private boolean autoFlash = true;
    private boolean recordingHintSupported = true;
    private boolean expandFullscreen = true;// 是否全屏
    /**
     * Width-by-height strings such as "1920x1080", as set by CameraParamsProvider; both stay null
     * until a setter is called.
     */
    private String standardVideoSize;
    private String sevenVideoSize;

    public CameraCapabilities(Camera.Parameters parameters) {
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (containsMode("torch", supportedFlashModes)) {
            torchEnabled = true;
        }

        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (containsMode("auto", supportedFocusModes)) {
            autoFocusSupported = true;
        }

        if (parameters.isZoomSupported()) {
            maxZoom = parameters.getMaxZoom();
            parameters.getZoomRatios();
            zoomSupported = true;
        }

        // Assigned whatever zoom reports, so it can be true even when zoomSupported is false.
        smoothZoomSupported = parameters.isSmoothZoomSupported();
    }
    
    /**
     * Returns false for a null list, otherwise true only on an exact, case-sensitive match found
     * by indexOf.
     */
    private static boolean containsMode(String mode, List<String> modes) {
    	if (null != modes) {
    		int index = modes.indexOf(mode);
            if (index >= 0) {
            	return true;
            }
    	}
    	return false;
    }

    /**
     * Disables the torch (flash) on the camera.
     */
    public final void disableTorch() {
        torchEnabled = false;
    }

    public final void setAutoFocusSupported(boolean supported) {
        this.autoFocusSupported = supported;
    }

    /**
     * Disables zoom for the camera.
     */
    public final void disableZoom() {
        zoomSupported = false;
    }


    /**
     * Disable smooth zoom for the camera.
     */
    public final void disableSmoothZoom() {
        smoothZoomSupported = false;
    }


    public final void disableAutoFlash() {
        this.autoFlash = false;
    }

    public final void setRecordingHintSupported(boolean supported) {
        this.recordingHintSupported = supported;
    }

    public final void setExpandFullscreen(boolean expand) {
        this.expandFullscreen = expand;
    }
    
    public final void setStandardVideoSize(String size) {
    	standardVideoSize = size;
    }
    
    public final void setSevenVideoSize(String size) {
    	sevenVideoSize = size;
    }
}
