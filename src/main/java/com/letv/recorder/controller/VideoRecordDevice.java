/*
 * Adapter over the media-layer camera manager of the same simple name, which does the camera work.
 * It is built from a Publisher's camera params and recorder context and bound to a
 * CameraSurfaceView by bindingGLView. It then serves zoom, focus and camera access to that view
 * and to Publisher.publish. Pause and resume pair camera steps with the publisher's streamer
 * receiver. release sets the manager to null, so no call may follow it. As an Observer it maps
 * bundle flags to flash and camera-facing changes.
 */
package com.letv.recorder.controller;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.le.camera.gl.CameraGLView;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.ISurfaceCreatedListener;
import com.letv.recorder.util.LeLog;

import java.util.Observable;
import java.util.Observer;

/**
 * 类作用描述 摄像头设备
 * 1.管理预览视图，绑定本地预览层到全局对象中
 * 2.管理本地预览设备
 */
public class VideoRecordDevice extends BaseRecordDevice implements Observer {

    /**
     * 视频管理器
     */
    private com.letv.media.VideoRecordDevice cameraManager;
    /**
     * 预览视图
     */
    private CameraGLView previewView;
    /**
     * 推流器应用
     */
    private Publisher publisher;

    /**
     * Called by Publisher.initPublisher right after construction.
     */
    final void setErrorCallback(ErrorCallback callback){
        cameraManager.setErrorCallback(callback);
    }

    /**
     * 创建新版摄像头设备，初始化底层操作
     *
     * @param context   上下文
     * @param publisher 限定范围的应用
     */
    public VideoRecordDevice(Context context, Publisher publisher) {
        this.publisher = publisher;
        // The publisher's camera params must already be set, as initPublisher does.
        cameraManager = new com.letv.media.VideoRecordDevice(context, this.publisher.getCameraParams(),this.publisher.getRecorderContext());
    }

    public void setSurfaceCreatedListener(ISurfaceCreatedListener listener) {
        LeLog.d("VideoRecordDevice,setFocusView:设置预览视图创建监听器");
        cameraManager.setSurfaceCreatedListener(listener);
    }

    final ISurfaceCreatedListener getSurfaceCreatedListener(){ return cameraManager.getSurfaceCreatedListener(); }

    /**
     * 获得摄像头参数
     *
     * @return
     */
    final synchronized CameraParams getCameraParams() {
        // Holds both this object's lock and the CameraParams class lock while reading;
        // CameraSurfaceView calls it on every gesture event.
        CameraParams params;
        synchronized (CameraParams.class) {
            params = cameraManager.getCameraParams();
        }
        return params;
    }

    /**
     * 设置对焦视图
     */
    public void setFocusView(View view) {
        LeLog.d("VideoRecordDevice,setFocusView:设置对焦视图");
        cameraManager.setFocusView(view);
    }

    /**
     * 设置缩放
     *
     * @param zoom
     * @return
     */
    public boolean setZoom(int zoom) {
        return cameraManager.setZoom(zoom);
    }

    public int getZoom() {
        return cameraManager.getZoom();
    }

    public int getMaxZoom() {
        return cameraManager.getMaxZoom();
    }

    /**
     * 绑定预览视图
     */
    public void bindingGLView(CameraSurfaceView cameraSurfaceView) {
        // The GL view is taken from the surface view and initialized, the outer view is
        // registered, and only then is the device set on the view, so touch handling starts once
        // binding is complete.
        LeLog.d("VideoRecordDevice,bindingGLView:绑定预览视图");
        // 获取全局的预览视图
        previewView = cameraSurfaceView.getPreviewView();
        // 初始化gl视图
        cameraManager.initGLView(previewView);
        // 绑定外层视图
        cameraManager.setPreviewView(cameraSurfaceView);
        cameraSurfaceView.setRecordDevice(this);
    }

    /**
     * 开始录像<br>
     * 打开摄像头
     */
    @Override
    public boolean start() {
        LeLog.d("VideoRecordDevice,start:开启摄像头");
        return cameraManager.startPreview();
    }

    final void resumeCapture(){
        // Reached from CameraSurfaceView.onResume; the camera reopens before the streamer receiver
        // is registered.
        cameraManager.openCamera();
        publisher.resumeStreaming();
    }

    final void pauseCapture(){
        // Reached from CameraSurfaceView.onPause; the GL view pauses before the streamer receiver
        // is unregistered.
        cameraManager.pauseGLView();
        publisher.pauseStreaming();
    }

    @Override
    public void stop() {
        LeLog.d("VideoRecordDevice,stop:停止摄像头");
        cameraManager.closeCamera();
    }

    @Override
    public boolean isRecording() {
        // Recording here means the manager is previewing; Publisher.initPublisher checks it to
        // avoid building a second device.
        return cameraManager.isPreviewing();
    }

    @Override
    public void reset() {
        LeLog.d("VideoRecordDevice,reset:重置摄像头");
    }

    /**
     * 闪光灯开启标识
     *
     * @return
     */
    public int setFlashFlag(boolean flag) {
        if (flag) {
            LeLog.d("VideoRecordDevice,setFlashFlag:开启闪关灯");
        } else {
            LeLog.d("VideoRecordDevice,setFlashFlag:关闭闪关灯");
        }
        // Passes back the int that switchFlash returns.
        return cameraManager.switchFlash(flag);
    }

    public void setFilterModel(int model) {
        cameraManager.setFilterModel(model);
    }

    public boolean enableFrontCameraMirror(boolean enable) {
        return cameraManager.enableFrontCameraMirror(enable);
    }

    public boolean switchCamera(int cameraId) {
        return cameraManager.switchCamera(cameraId);
    }

    /**
     * CameraSurfaceView checks this for null before each zoom step.
     */
    final Camera getCamera() {
        return cameraManager.getCamera();
    }

    final CameraGLView getPreviewView(){
        // Null until bindingGLView; publish passes it to the streamer.
        return previewView;
    }

    final boolean handleTouchFocus(MotionEvent event){
       // Returns the manager's result; CameraSurfaceView ignores it.
       return cameraManager.onTouchEvent(event);
    }

    /**
     * 释放视频资源
     */
    @Override
    public void release() {
        LeLog.d("VideoRecordDevice,release:释放摄像头资源");
        cameraManager.release();
        // After this every other method would dereference null; Publisher.release drops its
        // reference right after.
        cameraManager = null;
    }

    @Override
    public void update(Observable observable, Object data) {
        // data must be a Bundle, or the cast throws. A missing "flag" key reads as 0, which
        // matches no branch. The flash and facing checks are independent, and values other than 2,
        // 3, 6 and 7 are ignored.
        Bundle state = (Bundle) data;
        int eventType = state.getInt("flag");
        if (3 == eventType) {
            setFlashFlag(false);
        } else if (2 == eventType) {
            setFlashFlag(true);
        }

        if (6 == eventType) {
            switchCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        } else if (7 == eventType) {
            switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
    }
}
