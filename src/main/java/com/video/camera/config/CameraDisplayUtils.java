/*
 * Rotates the camera preview so it shows upright by combining the sensor's mounting angle with the
 * screen's current rotation, mirroring the result for front cameras.
 */
package com.video.camera.config;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * 系统相机拍摄接口 CameraDisplayUtils
 */
public final class CameraDisplayUtils {
    /**
     * Throws AssertionError whenever the expression is false, whether or not JVM assertions are
     * enabled.
     */
    public static void assertTrue(boolean expression) {
        if (!expression) {
            throw new AssertionError();
        }
    }

    /**
     * @param activity          用于获取屏幕旋转角度, 为空时按0度处理
     * @param cameraId
     * @param cameraDevice
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera cameraDevice) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The id is a camera index; CameraParamsProvider passes its facing value (0 or 1) here.
        Camera.getCameraInfo(cameraId, cameraInfo);
        int degrees = 0;

        if (null == activity) {
            degrees = 0;
        } else {
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
        }
        int result;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: front sensor at 270 with the screen at 90 gives (270+90)%360 = 0, then
            // (360-0)%360 = 0.
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the value non-negative, e.g. sensor 90 with screen 270 gives
            // (90-270+360)%360 = 180.
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }
        cameraDevice.setDisplayOrientation(result);
    }

    private static int px480P = 640 * 480;
    private static int px720P = 720 * 1080;
    private static int px1080P = 1920 * 1080;

}
