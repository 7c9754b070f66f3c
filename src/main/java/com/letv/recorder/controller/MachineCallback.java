/*
 * Links a fetch result to a publisher and a caller callback. A failure passes straight through. A
 * success is stored on the publisher and handed to PublishStatusManager, and the caller receives
 * the entry list only if the activity is live; otherwise it gets code -2.
 */
package com.letv.recorder.controller;

import com.letv.live.request.ResultCallback;
import com.letv.live.request.fetch.PublishStatusManager;
import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.callback.LetvRecorderCallback;

final class MachineCallback implements ResultCallback {
    final LetvPublisher publisher;
    final LetvRecorderCallback callback;
    MachineCallback(LetvPublisher publisher,LetvRecorderCallback callback){
        this.publisher=publisher;
        this.callback=callback;
    }
    @Override
    public final void onFailure(int errorCode, String errorMsg) {
        callback.onFailed(errorCode, errorMsg);
    }

    @Override
    public final void onSuccess(Object object) {

        // Stored first so that the status manager and a later selectMachine use the same object.
        publisher.recorderInfo = (RecorderInfo) object;

        // 1.将推流活动内容交给状态管理
        PublishStatusManager.getInstance().start(publisher.recorderInfo,publisher);
        // 2.判断当前活动是否能够直播
        if (publisher.recorderInfo != null && PublishStatusManager.getInstance().isActivityLive()) {
            callback.onSucess(publisher.recorderInfo.livesInfos);
        } else {
            callback.onFailed(-2, "当前活动不可用");
        }

    }
}
