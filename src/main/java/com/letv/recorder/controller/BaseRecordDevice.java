package com.letv.recorder.controller;

/**
 * 录制设备基类：打开、停止、重置和释放一个采集设备
 */
public abstract class BaseRecordDevice {

    /**
     * 开始采集
     *
     * @return 是否成功开启
     */
    public abstract boolean start();

    /**
     * 停止采集
     */
    public abstract void stop();

    /**
     * 是否正在采集
     */
    public abstract boolean isRecording();

    /**
     * 重置设备
     */
    public abstract void reset();

    /**
     * 释放设备资源
     */
    public abstract void release();
}
