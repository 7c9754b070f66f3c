/*
 * Base controller for one push session. It wraps a MediaPublisher that holds the stream URL,
 * camera, audio and recorder-context settings, and a VideoRecordDevice for the camera. getInstance
 * fills the static instance field with a plain Publisher in mobile mode; that static mode flag
 * goes to the streamer on every publish. The expected order is initPublisher on the main thread,
 * then setUrl, setPublishListener and bindingGLView, then publish and stopPublish, and finally
 * release. Camera errors reach errorCallback, which notifies the dispatcher and stops the stream
 * with normalStop false.
 */
package com.letv.recorder.controller;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.letv.live.request.fetch.PublishStatusManager;
import com.letv.statistics.StatisticsReporter;
import com.letv.media.MediaPublisher;
import com.letv.media.RetryPublishDispatcher;
import com.letv.recorder.bean.AudioParams;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.LetvRecorderCallback;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.util.ClockTimer;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogLevel;
import com.letv.recorder.util.SystemUtils;

/**
 * 类作用描述 录制端基类 1.管理推流器 2.管理摄像头驱动
 */
public class Publisher {
    // 是否为移动直播模式
    protected static boolean mobileLiveMode = true;

    /**
     * Volatile and shared with subclasses; a subclass getInstance may replace it, and release sets
     * it to null.
     */
    protected static volatile Publisher instance;
    /**
     * 创建单例
     *
     * @return
     */
    public static synchronized Publisher getInstance() {
        // If a subclass object is already stored, it is returned as it is, typed as Publisher.
        if (instance == null) {
            synchronized (Publisher.class) {
                if (instance == null) {
                    instance = new Publisher();
                    // 移动直播
                    mobileLiveMode = true;
                }
            }
        }
        return instance;
    }
    /**
     * Built in the constructor and set to null only by release. Every accessor except isRecording
     * dereferences it.
     */
    private MediaPublisher streamer;

    protected Context context;

    private VideoRecordDevice recordDevice;

    /**
     * Created in initPublisher and also handed to the streamer; it is null before that, which is
     * why PublishErrorHandler checks it.
     */
    RetryPublishDispatcher listenerHolder;

    /**
     * Created per instance so errors stop this publisher's stream as an abnormal stop.
     */
    ErrorCallback errorCallback = new PublishErrorHandler(this);

    /**
     * Protected, so objects come from getInstance or from subclasses.
     */
    protected Publisher() {
        streamer = new MediaPublisher();
    }

    /**
     * 停止推流
     */
    public void stopPublish() {
        stopPublishing(true);
    }

    /**
     * 停止推流
     *
     * @param normalStop 是否为正常停止(用户停止)；因错误停止时为false
     */
    final void stopPublishing(boolean normalStop) {
        // Both user stops and error stops pass through here; when nothing is publishing it only
        // logs. normalStop is passed on to streamer.stop.
        if (!isRecording()) {
            LeLog.e("stopPublish,想要停止推流,但是发现之前没有推过流", null);
            return;
        }
        LeLog.d("stopPublish:停止推流");
        streamer.stop(normalStop);
    }

    /**
     * 释放资源
     */
    public void release() {
        // Status, timer and camera are released before logging shuts down;
        // afterwards streamer is null and this instance must not be reused.
        PublishStatusManager.getInstance().release();
        ClockTimer.getInstance().stop();
        MediaPublisher.noOp();
        if (getVideoRecordDevice() != null) {
            getVideoRecordDevice().release();
        }
        recordDevice = null;
        LeLog.d("---------------------***********************销毁Publisher,结束一次推流动作***********************-------------------------");
        LeLog.release();
        streamer = null;
        // Clearing the shared field lets the next getInstance build a new object with a new
        // MediaPublisher.
        instance = null;
    }

    /**
     * 回到前台后的恢复动作
     */
    final void resumeStreaming() {
        // Reached from VideoRecordDevice.resumeCapture after the camera has been reopened.
        streamer.registerReceiver();
    }

    /**
     * 退居后台后的暂停动作
     */
    final void pauseStreaming() {
        // Reached from VideoRecordDevice.pauseCapture after the GL view has been paused.
        streamer.unregisterReceiver();
    }

    /**
     * 开始推流
     *
     * @return
     */
    public int publish() {
        // 1.推流地址检查是否为空
        if (TextUtils.isEmpty(streamer.getStreamUrl())) {
            LeLog.e("publish,想要推流,但是发现推流地址为NUll", null);
            // -1 means no stream URL has been set. 0 is returned once streamer.publish has been
            // called, and its outcome is not reflected here.
            return -1;
        }
        LeLog.d("publish,是否横屏推流:" + getRecorderContext().isUseLanscape());
        LeLog.d("publish,推流使用码率:" + getCameraParams().getVideoBitrate());
        LeLog.d("publish,推流使用分辨率视频分辨率:" + getCameraParams().getWidth() + "*"
                + getCameraParams().getHeight());
        // The camera and GL preview passed next come from the record device, so initPublisher and
        // bindingGLView must have run first. mobileLiveMode selects the live mode.
        LeLog.d("publish,最后推流地址:" + streamer.getStreamUrl());
        // 2.开始推流
        streamer.publish(getVideoRecordDevice().getCamera(),getVideoRecordDevice().getPreviewView(),mobileLiveMode);
        return 0;
    }

    /**
     * 设置推流监听器
     *
     * @param listener
     */
    public void setPublishListener(PublishListener listener) {
        LeLog.d("设置推流监听器");
        // listenerHolder only exists after initPublisher. The same listener is also registered
        // with the status manager.
        listenerHolder.setListener(listener);
        PublishStatusManager.getInstance().setListener(listener);
    }

    /**
     * 初始化推流器，创建必要的资源对象
     * <p/>
     * 必要在主线程调用
     *
     * @param context 上下文
     */
    public void initPublisher(Activity context) {
        // The context goes to SystemUtils and LeLog before any logging.
        this.context = context;
        SystemUtils.setContext(context);
        LeLog.init(context);
        LeLog.d("---------------------***********************初始化Publisher,开启一次推流动作***********************-------------------------");
        if (mobileLiveMode) {
            LeLog.d("当前业务类型:示例云标移动直播");
        } else {
            LeLog.d("当前业务类型:示例云标准直播");
        }

        // 创建推流器
        streamer.initPublisher(context);

        // Each call makes a new dispatcher and puts it on the streamer, so a listener set before
        // this call stays on the old dispatcher.
        listenerHolder = new RetryPublishDispatcher();
        streamer.setDispatcher(listenerHolder);

        // 创建摄像头
        if (getVideoRecordDevice() != null && getVideoRecordDevice().isRecording()) {
            // A second call while the camera is previewing keeps the existing device and its
            // camera params.
            LeLog.i(LogLevel.KLogConsoleFile, "Publisher", "initPublisher方法被调用了两次。不能重复创建视频");
        } else {
            // New CameraParams must be on the streamer before the device is built, because the
            // VideoRecordDevice constructor reads getCameraParams and getRecorderContext from this
            // publisher.
            setCameraParams(new CameraParams());
            recordDevice = new VideoRecordDevice(context, this);
            getVideoRecordDevice().setErrorCallback(errorCallback);
        }
        // 创建音频参数
        setAudioParams(new AudioParams());
        // 设置触屏对焦
        getCameraParams().setFocusOnTouch(true);

        // Started last; release stops it.
        ClockTimer.getInstance().start();
    }

    /**
     * 获取摄像头对象
     */
    public final VideoRecordDevice getVideoRecordDevice() {
        // Null before initPublisher and after release.
        return recordDevice;
    }

    /**
     * 获取全局上下文
     *
     * @return
     */
    public Context getContext() {
        return context;
    }

    /**
     * 设置推流地址
     *
     * @param address
     */
    public void setUrl(String address) {
        LeLog.d("设置推流地址,当前推流地址是:" + address);
        streamer.setStreamUrl(address);
    }

    /**
     * 获取摄像头参数对象
     *
     * @return
     */
    public CameraParams getCameraParams() {
        // The params live in the streamer; the VideoRecordDevice is built with the object returned
        // here.
        return streamer.getCameraParams();
    }

    /**
     * 设置摄像头参数对象，包括设置分辨率，码率，帧率，关键帧间隔
     *
     * @param vp 摄像头参数对象
     */
    public void setCameraParams(CameraParams vp) {
        streamer.setCameraParams(vp);
    }

    /**
     * 获取音频参数对象
     *
     * @return
     */
    public AudioParams getAudioParams() {
        return streamer.getAudioParams();
    }

    /**
     * 设置音频参数对象，音频参数对象现在包括设置码率
     *
     * @param ap 音频参数对象
     */
    public void setAudioParams(AudioParams ap) {
        streamer.setAudioParams(ap);
    }

    /**
     * 设置音量
     *
     * @param volume
     */
    public void setVolumeGain(float volume) {
        LeLog.d("设置音量:" + volume);
        streamer.setVolumeGain(volume);
    }

    /**
     * 获取推流缓冲区大小
     *
     * @return
     */
    public int getStreamingDelay() {
        return streamer.getLogLevel();
    }

    /**
     * 判断是否正在推流
     *
     * @return
     */
    public boolean isRecording() {
        // The null check lets isRecording, and stopPublishing through it, be called after release.
        if(streamer!=null){
            return streamer.isPublishing();
        }
        return false;
    }
    public RecorderContext getRecorderContext(){
        return streamer.getRecorderContext();
    }

    /**
     * 发送日志文件
     *
     * @param callback
     * @return
     */
    public String sendLogFile(LetvRecorderCallback callback) {
        // Returns whatever StatisticsReporter.uploadLocalLog returns.
        return StatisticsReporter.uploadLocalLog(callback);
    }
}
