package com.letv.recorder.callback;

/**
 * 推流状态监听器
 */
public interface PublishListener {
    /**
     * 推流状态监听器
     * 
     * @param what: 
     *              即将推流： NetController.NET_STATE_CONNECTING<br>
     *              正在推流： NetController.NET_STATE_STREAMING<br>
     *              空闲状态： NetController.NET_STATE_IDLE<br>
     *              断开推流：NetController.NET_STATE_STOP<br>
     *              初始状态：NetController.NET_STATE_INIT
     */
    void onPublish(int what, String des, Object... extra);
}
