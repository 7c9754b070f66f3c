package com.letv.recorder.bean;

import android.hardware.Camera;

import java.io.Serializable;

/**
 * 相机参数
 */
public class CameraParams implements Serializable {


    /**
     * Keep this fixed so that serialized params from earlier builds still deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * These values are matched by VideoRecordDevice.setFilterModel's switch. Any other value
     * falls back to no filter with intensity 0.
     */
    public static final int FILTER_VIDEO_NONE = 0;
    public static final int FILTER_VIDEO_DEFAULT = 1;
    public static final int FILTER_VIDEO_WARM = 2;
    public static final int FILTER_VIDEO_CALM = 3;
    public static final int FILTER_VIDEO_ROMANCE = 4;

    /**
     * 0 in either width or height makes applyResolution replace both with the 640x368 default,
     * oriented by landscape mode.
     */
    private int width = 0;
    private int height = 0;
    /**
     * 0 equals Camera.CameraInfo.CAMERA_FACING_BACK, so the back camera is the default.
     */
    private int cameraId = 0;
    // "on, off, auto"
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;
    private boolean focusOnTouch = true;
    private boolean focusOnAnimation = true;
    // 视频码率
    private int videoBitrate = 800000;

    // 滤镜比辞:1,美颜,2,温暖，3，平静，4，浪漫
    private int filterModel;

    private boolean isOpenGestureZoom = true;

    // 默认前置摄像头镜像模式
    private boolean isFrontCameraMirror = true;

    /**
     * @return the focusOnAnimation:是否需要在对焦时开启对焦动画（蓝圈）
     */
    public boolean isFocusOnAnimation() {
        return focusOnAnimation;
    }

    /**
     * @param focusOnAnimation the focusOnAnimation to set
     */
    public void setFocusOnAnimation(boolean focusOnAnimation) {
        this.focusOnAnimation = focusOnAnimation;
    }

    /**
     * @return the focusOnTouch:触摸对焦
     */
    public boolean isFocusOnTouch() {
        return focusOnTouch;
    }

    /**
     * @param focusOnTouch the focusOnTouch to set
     */
    public void setFocusOnTouch(Boolean focusOnTouch) {
        // The Boolean parameter is auto-unboxed, so passing null throws NullPointerException.
        this.focusOnTouch = focusOnTouch;
    }

    /**
     * @return the cameraId
     */
    public int getCameraId() {
        return cameraId;
    }

    /**
     * @param cameraId the cameraId to set
     */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * @return the flashMode
     */
    public String getFlashMode() {
        return flashMode;
    }

    /**
     * @param flashMode the flashMode to set
     */
    public void setFlashMode(String flashMode) {
        this.flashMode = flashMode;
    }

    /**
     * @return the width:获取视频分辨率宽度，值为0，表示使用默认分辨率
     */
    public int getWidth() {
        return width;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return the height:获取视频分辨率高度，值为0，表示使用默认分辨率
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return the videoBitrate:获取当前直播码率,默认为 800000
     */
    public int getVideoBitrate() {
        return videoBitrate;
    }

    /**
     * @param videoBitrate the videoBitrate to set
     */
    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    /**
     * @return 滤镜比辞:
     * 1,美颜,
     * 2,温暖，
     * 3，平静，
     * 4，浪漫
     */
    public int getFilterModel() {
        return filterModel;
    }

    /**
     * @param filterModel 滤镜比辞:
     *                    1,美颜,
     *                    2,温暖，
     *                    3，平静，
     *                    4，浪漫
     */
    public void setFilterModel(int filterModel) {
        this.filterModel = filterModel;
    }

    /**
     * 手势缩放，默认true
     */
    public boolean isOpenGestureZoom() {
        return isOpenGestureZoom;
    }

    /**
     * 是否开启手势缩放，默认true
     */
    public void setOpenGestureZoom(boolean openGestureZoom) {
        isOpenGestureZoom = openGestureZoom;
    }

    /**
     * 前置摄像头，是否开启镜像模式，默认true
     */
    public boolean isFrontCameraMirror() {
        return isFrontCameraMirror;
    }

    /**
     * @param frontCameraMirror 前置摄像头，是否开启镜像模式，默认true
     */
    public void setFrontCameraMirror(boolean frontCameraMirror) {
        isFrontCameraMirror = frontCameraMirror;
    }
}
