/*
 * Combines the camera controller and a CameraGLView into one recording device. The caller wires
 * the view with initGLView, then opens the camera. Three listener objects send surface creation,
 * encoder failures and render failures back through this class's package-visible fields.
 * openCamera and switchCamera both open the camera and call applyResolution before starting the
 * preview. The params reference is read and assigned under a lock on the CameraParams class.
 */
package com.letv.media;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.le.callback.ValueListener;
import com.le.camera.gl.CameraGLView;
import com.le.camera.gl.GlCallback;
import com.le.encoder.EncoderListener;
import com.le.filter.gles.FilterType;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.ISurfaceCreatedListener;
import com.letv.recorder.controller.ErrorCallback;
import com.letv.recorder.controller.RecorderContext;
import com.letv.recorder.util.LeLog;

public final class VideoRecordDevice {

    private Context mContext;
    private CameraParams mCameraParams;
    private RecorderContext mRecorderContext;
    /**
     * Null until initGLView; most methods here use it without checking, and only
     * enableFrontCameraMirror tests it for null.
     */
    CameraGLView mGLView;
    CameraController cameraController;
    /**
     * Set from the controller's open result in openCamera and switchCamera, and null until one of
     * them runs; getCamera returns it as it is.
     */
    private Camera camera;

    /**
     * Package-visible so RecordSurfaceListener can call it; it is set only through
     * setSurfaceCreatedListener.
     */
    ISurfaceCreatedListener surfaceCreatedListener;
    /**
     * Read by EncoderErrorListener (code 0) and RenderErrorListener (code 1) when a failure
     * occurs.
     */
    ErrorCallback errorCallback;

    /**
     * Field initializers build the listeners with this object as owner, so they exist before the
     * constructor body runs and are ready for initGLView.
     */
    private GlCallback surfaceListener = new RecordSurfaceListener(this);

    private EncoderListener encoderErrorListener = new EncoderErrorListener(this);

    private ValueListener renderErrorListener = new RenderErrorListener(this);

    public VideoRecordDevice(Context context, CameraParams params, RecorderContext recorderContext) {
        mContext = context;
        // The assignment and getCameraParams lock the same class object, so another thread that
        // reads through getCameraParams sees this reference.
        synchronized (CameraParams.class) {
            mCameraParams = params;
        }
        mRecorderContext = recorderContext;
        cameraController = CameraController.getInstance();
    }

    public final void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * 设置点击对焦时显示的View
     *
     * @param focusView 对焦视图
     */
    public final void setFocusView(View focusView) {
        cameraController.setFocusIndicator(focusView);
    }

    public final boolean setZoom(int zoom) {
        return cameraController.setZoom(zoom);
    }

    public final int getZoom() {
        return cameraController.getZoom();
    }

    public final int getMaxZoom() {
        return cameraController.getMaxZoom();
    }

    /**
     * 设置CameraGlSurfaceView
     *
     * @param gl CameraGLView
     */
    public final void initGLView(CameraGLView gl) {
        mGLView = gl;

        mGLView.setup("");
        mGLView.setGlCallback(surfaceListener);
        //设置码率
        mGLView.setBitrate(getCameraParams().getVideoBitrate());
        mGLView.setEncoderErrorListener(encoderErrorListener);
        //当渲染出现错误
        mGLView.setRenderErrorListener(renderErrorListener);
        CameraGLView.initEncoder();
    }

    /**
     * 对焦
     */
    public final boolean onTouchEvent(MotionEvent event) {
        return cameraController.focusOnTouch(event);
    }

    /**
     * 开始预览
     */
    public final boolean startPreview() {
        return cameraController.startPreview();
    }

    /**
     * 停止摄像
     */
    public final void closeCamera() {
        cameraController.release();
    }

    /**
     * 设置预览的位置(view标签)，点击对焦依赖
     */
    public final void setPreviewView(View previewView) {
        cameraController.setPreviewView(previewView);
    }

    /**
     * 是否预览
     */
    public final boolean isPreviewing() {
        return cameraController.isPreviewing();
    }

    /**
     * 开启摄像头
     * 设备中已有摄像头
     */
    public final void openCamera() {
        // The landscape flag from the recorder context decides orientation. applyResolution must
        // run after open, because it reads this camera's preview size.
        camera = cameraController.open(mContext, getCameraParams(), mRecorderContext.isUseLanscape());
        applyResolution();
        // A failed preview start is only logged: the camera stays open and the error callback is
        // not called.
        try {
            mGLView.startPreview(camera);
        } catch (Exception e) {
            e.printStackTrace();
            LeLog.e("GLSurfaceView不可以预览", e);
        }
    }


    /**
     * 暂停推流
     */
    public final void pauseGLView() {
        try {
            // Only the GL preview stops; the camera stays open, whereas closeCamera releases the
            // controller.
            mGLView.stopPreview();
        } catch (Exception e) {
            LeLog.e("OnPaushe GLSurfaceView停止错误", e);
        }
    }

    /**
     * 获取当前camera的Camera
     *
     * @return Camera
     */
    public final Camera getCamera() {
        return camera;
    }

    /**
     * 获取相机参数
     *
     * @return CameraParams
     */
    public final CameraParams getCameraParams() {
        synchronized (CameraParams.class) {
            return mCameraParams;
        }
    }

    /**
     * 开启/关闭闪关灯
     *
     * @param isOpen true打开
     */
    public final int switchFlash(boolean isOpen) {
        return cameraController.switchFlash(isOpen);
    }

    /**
     * 设置滤镜模式
     *
     * @param filterModel CameraParams.FILTER_VIDEO_WARM
     *                    CameraParams.FILTER_VIDEO_DEFAULT
     *                    CameraParams.FILTER_VIDEO_NONE
     *                    CameraParams.FILTER_VIDEO_CALM
     *                    CameraParams.FILTER_VIDEO_ROMANCE
     */
    public final void setFilterModel(int filterModel) {
        // The model is stored before the switch, so getFilterModel returns it even when the value
        // matches no case.
        getCameraParams().setFilterModel(filterModel);

        FilterType filterType = FilterType.DEFAULT;
        switch (filterModel) {
            case CameraParams.FILTER_VIDEO_NONE:
                filterType = FilterType.DEFAULT;
                LeLog.d("VideoRecordDevice,setFilterModel:设置滤镜,无");
                mGLView.setIntensity(0);
                break;
            // Keeps FilterType.DEFAULT but uses intensity 80. For example, setFilterModel(1) gives
            // DEFAULT at 80, while setFilterModel(0) or setFilterModel(7) gives DEFAULT at 0.
            case CameraParams.FILTER_VIDEO_DEFAULT:
                LeLog.d("VideoRecordDevice,setFilterModel:设置滤镜,美颜");
                mGLView.setIntensity(80);
                break;
            case CameraParams.FILTER_VIDEO_WARM:
                LeLog.d("VideoRecordDevice,setFilterModel:设置滤镜,温暖");
                filterType = FilterType.WARM;
                mGLView.setIntensity(80);
                break;
            case CameraParams.FILTER_VIDEO_CALM:
                LeLog.d("VideoRecordDevice,setFilterModel:设置滤镜,平静");
                filterType = FilterType.PEACE;
                mGLView.setIntensity(80);
                break;
            case CameraParams.FILTER_VIDEO_ROMANCE:
                LeLog.d("VideoRecordDevice,setFilterModel:设置滤镜,浪漫");
                filterType = FilterType.ROMANTIC;
                mGLView.setIntensity(80);
                break;
            default:
                filterType = FilterType.DEFAULT;
                LeLog.d("VideoRecordDevice,setFilterModel:设置滤镜,无");
                mGLView.setIntensity(0);
                break;
        }
        mGLView.setFilterType(filterType);
    }

    /**
     * 是否开启镜像模式
     *
     * @param isOpen 是否开启
     */
    public final boolean enableFrontCameraMirror(boolean isOpen) {
        // Mirroring can be enabled only when the stored id is the front camera. For any other id,
        // the stored flag becomes false whatever isOpen is.
        boolean isFrontCamera = getCameraParams().getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT;

        if (isFrontCamera) {
            getCameraParams().setFrontCameraMirror(isOpen);
        } else {
            getCameraParams().setFrontCameraMirror(false);
        }


        // The params were already updated above, so a false return still leaves the changed mirror
        // flag in place.
        if (mGLView != null) {
            mGLView.setMirror(getCameraParams().isFrontCameraMirror());
            return true;
        }

        LeLog.d("enableFrontCameraMirror，切换镜像模式失败，error,mGLView != null?" + (mGLView != null) + ",CameraID = Front?" + isFrontCamera);
        return false;
    }

    /**
     * 切换摄像头
     *
     * @param cameraId 摄像头ID
     */
    public final boolean switchCamera(int cameraId) {
        // The new id is stored first, so cameraController.open below reads it from the params.
        getCameraParams().setCameraId(cameraId);
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            //如果当前切换到后置摄像头，那么默认开启镜像模式
            LeLog.d("VideoRecordDevice,switchCamera:切换后置摄像头,主动开启镜像模式...");
            // The id is no longer front, so this call stores false and sends it to the view when
            // the view exists.
            enableFrontCameraMirror(false);
        } else {
            LeLog.d("VideoRecordDevice,switchCamera:切换前置摄像头");
        }
        mGLView.resumeRecording();
        // The preview is stopped and the old camera released before the new id is opened. The
        // steps after that match openCamera.
        mGLView.stopPreview();
        cameraController.release();
        camera = cameraController.open(mContext, getCameraParams(), mRecorderContext.isUseLanscape());
        applyResolution();
        try {
            mGLView.startPreview(camera);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike openCamera, a failed preview start here is reported by returning false, and
            // the new camera stays open.
            return false;
        }
        return true;
    }

    public final void release() {
        //释放资源
        if (cameraController != null) {
            // Only the controller's preview stops; releasing the camera is left to closeCamera.
            cameraController.stopPreview();
        }
    }

    /**
     * Sizes the GL preview from the controller's preview dimensions and the encoded video from the
     * params. If either param dimension is unset, it writes a default size.
     */
    private void applyResolution() {
        LeLog.d("Camera resolution ratio,width:" + cameraController.getPreviewWidth() + ",height:" + cameraController.getPreviewHeight());

        //比例
        if (mRecorderContext.isUseLanscape()) {
            mGLView.setPreviewRotation(90);
            mGLView.setPreviewSize(cameraController.getPreviewWidth(), cameraController.getPreviewHeight());
        } else {
            mGLView.setPreviewRotation(0);
            mGLView.setPreviewSize(cameraController.getPreviewHeight(), cameraController.getPreviewWidth());
        }

        // If either value is 0, both are replaced, so width 1280 with height 0 becomes 640x368 in
        // landscape or 368x640 in portrait. These values are stored back into the params, so later
        // calls see them as set.
        if (getCameraParams().getWidth() == 0 || getCameraParams().getHeight() == 0) {
            LeLog.d("用户没有自定义视频分辨率，选择使用默认分辨率640*368");
            //默认
            if (mRecorderContext.isUseLanscape()) {
                getCameraParams().setWidth(640);
                getCameraParams().setHeight(368);
            } else {
                getCameraParams().setWidth(368);
                getCameraParams().setHeight(640);
            }

        }

        LeLog.d("video resolution ratio:" + getCameraParams().getWidth() + "*" + getCameraParams().getHeight() + "，orientation:" + mRecorderContext.isUseLanscape());
        // The encoded size comes only from the params and does not depend on the camera's preview
        // size.
        mGLView.setVideoSize(getCameraParams().getWidth(), getCameraParams().getHeight());

    }

    public final void setSurfaceCreatedListener(ISurfaceCreatedListener listener) {
        surfaceCreatedListener = listener;
    }

    public final ISurfaceCreatedListener getSurfaceCreatedListener() {
        return surfaceCreatedListener;
    }
}
