/*
 * Hosts a full-size CameraGLView preview and turns touches on it into camera actions. On creation
 * it sets up logging and preferences, merges a stored string set with six fixed entries, and
 * registers each entry with CameraGLView as a camera-switch white list. Touch handling stays
 * inactive until VideoRecordDevice.bindingGLView passes the device in through setRecordDevice.
 * After that, a short single-finger tap triggers touch focus and a two-finger spread or pinch
 * drives the camera zoom. onResume and onPause forward to the device's resume and pause capture
 * paths.
 */
package com.letv.recorder.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.le.camera.gl.CameraGLView;
import com.letv.recorder.callback.ISurfaceCreatedListener;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.SystemUtils;

import java.util.HashSet;
import java.util.Set;

public class CameraSurfaceView extends FrameLayout {

    /**
     * Kept for initView, which every constructor runs.
     */
    private Context context;

    private CameraGLView previewView;

    private SharedPreferences preferences;

    private VideoRecordDevice recordDevice;

    /**
     * Distance between the first two pointers when a finger was added; ACTION_MOVE measures the
     * zoom change from it.
     */
    private float startSpacing;

    /**
     * pointerCount is set to 1 on ACTION_DOWN, counts added and lifted fingers, and goes back to 0
     * on ACTION_UP. maxZoom is read when a finger is added. lastZoom is the last level setZoom
     * accepted, so a move that lands on the same level makes no new call.
     */
    private int pointerCount = 0, maxZoom = 0, lastZoom = 0;

    /**
     * Set on the first finger down and cleared once a second finger or a multi-finger move
     * happens; ACTION_UP only tries focus while it is still set.
     */
    private boolean tapCandidate = false;

    /**
     * Zoom level read from the device when a finger was added; the gesture offset is added to this
     * base.
     */
    private int zoomAtStart = 1;

    /**
     * Position of the first finger, compared with the lift position against the 15-pixel tap
     * limit.
     */
    private float downX, downY;

    public CameraSurfaceView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    /**
     * Setup shared by all three constructors. The stored set is copied into a new HashSet before
     * the fixed entries are added, so the preferences' own set is left as it was, and duplicate
     * entries collapse into one.
     */
    private void initView() {
        // 获取点击事件
        setClickable(true);

        // Context goes to SystemUtils and LeLog before the first LeLog.d call below.
        SystemUtils.setContext(context);

        // 初始化Log相关
        LeLog.init(context);

        // 获取配置信息
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // 获取白名单
        Set<String> cameraSwitchConfigWhiteStringSet = new HashSet<String>(preferences.getStringSet(
                "WHITE_LISTS", new HashSet<String>()));

        // 增加本地写死的白名单
        cameraSwitchConfigWhiteStringSet.add("MI");
        cameraSwitchConfigWhiteStringSet.add("OPPO");
        cameraSwitchConfigWhiteStringSet.add("Moto");
        cameraSwitchConfigWhiteStringSet.add("Le");
        cameraSwitchConfigWhiteStringSet.add("HUAWEI");
        cameraSwitchConfigWhiteStringSet.add("EVA");

        // 初始化预览层
        LeLog.d("CameraSurfaceView init,create GLSurfaceView...initView()");
        previewView = new CameraGLView(context);

        addView(previewView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        LeLog.d("摄像头切换白名单：");
        for (String item : cameraSwitchConfigWhiteStringSet) {
            LeLog.d(item);
            // Each entry is registered through a static CameraGLView method, so registration is
            // not tied to this view instance.
            CameraGLView.addWhiteList(item);
        }

    }

    /**
     * 获取预览视图
     *
     * @return 预览视图
     */
    final CameraGLView getPreviewView() {
        return previewView;
    }

    /**
     * 设置摄像头装置
     *
     * @param recordDevice
     */
    final void setRecordDevice(VideoRecordDevice recordDevice) {
        // Called from VideoRecordDevice.bindingGLView; until then onTouchEvent only logs and falls
        // through to FrameLayout.
        this.recordDevice = recordDevice;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Without a device every touch goes only to the default FrameLayout handling.
        if (recordDevice == null) {
            LeLog.w("onTouchEvent,videoRecordDevice == null。不正确状态");
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for
        // whichever finger moved.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // 记录按下位置，抬起时用于判断是否为点击对焦
                downX = event.getX();
                downY = event.getY();
                tapCandidate = true;
                pointerCount = 1;
                break;
            case MotionEvent.ACTION_UP:
                if (tapCandidate) {
                    // 对焦
                    if (Math.abs(FloatMath.sqrt((event.getX() - downX) * (event.getX() - downX) + (event.getY() - downY) * (event.getY() - downY))) < 15) {
                        // A focus failure is logged instead of thrown, so the event still reaches
                        // super.onTouchEvent.
                        try {
                            recordDevice.handleTouchFocus(event);
                        } catch (Exception e) {
                            LeLog.e("对焦失败....", e);
                        }
                    }
                }
                pointerCount = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tapCandidate = false;
                // The base zoom and max zoom are re-read each time a finger is added, so every
                // two-finger gesture starts from the current level.
                zoomAtStart = recordDevice.getZoom();
                maxZoom = recordDevice.getMaxZoom();
                pointerCount++;
                startSpacing = spacing(event);
                // The listener is told only when exactly two fingers are down, gesture zoom is
                // enabled in the camera params and the camera exists; POINTER_UP and MOVE use the
                // same guard.
                if (pointerCount == 2 && recordDevice.getCameraParams().isOpenGestureZoom() && recordDevice.getCamera() != null) {
                    recordDevice.getSurfaceCreatedListener().zoomOnTouch(ISurfaceCreatedListener.STATE_ZOOM_DOWN, recordDevice.getZoom(), maxZoom);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                tapCandidate = false;
                // STATE_ZOOM_UP is sent before the decrement, so lifting one of two fingers still
                // sees a count of 2.
                if (pointerCount == 2 && recordDevice.getCameraParams().isOpenGestureZoom() && recordDevice.getCamera() != null) {
                    recordDevice.getSurfaceCreatedListener().zoomOnTouch(ISurfaceCreatedListener.STATE_ZOOM_UP, recordDevice.getZoom(), maxZoom);
                }
                pointerCount--;
                break;
            case MotionEvent.ACTION_MOVE:

                if (pointerCount > 1) {
                    tapCandidate = false;
                }

                // Example: startSpacing 200, zoomAtStart 10. Spreading to 300 gives scale 5 and
                // newZoom 15. Pinching to 190 gives 9.5, which the int cast truncates to 9. Levels
                // outside 0..maxZoom are ignored. lastZoom and the listener are only updated when
                // setZoom returns true.
                if (pointerCount == 2 && recordDevice.getCameraParams().isOpenGestureZoom() && recordDevice.getCamera() != null) {
                    float endSpacing = spacing(event);// 结束距离
                    float scale = (endSpacing - startSpacing) * 0.05f;
                    int newZoom = (int)(zoomAtStart + scale);
                    if (newZoom >= 0 && newZoom <= maxZoom && lastZoom != newZoom) {
                        if (recordDevice.setZoom(newZoom)) {
                            lastZoom = newZoom;

                            recordDevice.getSurfaceCreatedListener().zoomOnTouch(ISurfaceCreatedListener.STATE_ZOOM_MOVE, newZoom, maxZoom);
                        }
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Reads pointers 0 and 1, so it is only called while at least two fingers are down.
     */
    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * 恢复播放
     */
    public void onResume() {
        LeLog.d("进入到前台,调用onResume方法");
        recordDevice.resumeCapture();
    }

    /**
     * 暂停播放
     */
    public void onPause() {
        // Needs a bound device; it pauses the GL view and unregisters the streamer receiver.
        LeLog.d("退居后台,调用onPause方法");
        recordDevice.pauseCapture();
    }

    /**
     * 销毁显示
     */
    public void onDestroy() {
        // Only logs; no camera or stream resource is released here.
        LeLog.d("销毁显示,调用onDestroy方法");
    }

}
