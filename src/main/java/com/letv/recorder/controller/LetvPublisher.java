/*
 * Publisher for the standard live mode, where the push URL comes from a fetched list of positions
 * instead of being set by hand. init stores the credentials in static fields. handleMachine sends
 * them through ActivityFetcher, MachineCallback stores the returned RecorderInfo in recorderInfo,
 * and selectMachine then copies one entry's push URL into the stream. stopPublish and release also
 * cancel any pending request and drop recorderInfo, and release clears the credentials as well.
 */
package com.letv.recorder.controller;

import android.text.TextUtils;

import com.letv.live.request.fetch.ActivityFetcher;
import com.letv.recorder.bean.LivesInfo;
import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.callback.LetvRecorderCallback;
import com.letv.recorder.util.LeLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LetvPublisher extends Publisher {

    /**
     * Package-private so MachineCallback can fill it; null until a fetch succeeds and again after
     * stopPublish or release.
     */
    RecorderInfo recorderInfo;

    private ActivityFetcher machineRequest;

    /**
     * Static, so init can run before getInstance; release clears all three.
     */
    private static String activityId;
    private static String userId;
    private static String secretKey;

    /**
     * The instance field is shared with Publisher. If it holds an object of another class, it is
     * dropped and a new one of this class is built, which sets mobileLiveMode to false for later
     * publishes.
     */
    public static LetvPublisher getInstance() {
        if (instance != null && !(instance instanceof LetvPublisher)) {
            LeLog.w("程序错误....，这里不合理的逻辑需要优化它");
            instance = null;
        }
        if (instance == null) {
            synchronized (LetvPublisher.class) {
                if (instance == null) {
                    instance = new LetvPublisher();
                    // 标准直播
                    mobileLiveMode = false;
                }
            }
        }
        return (LetvPublisher) instance;
    }

    /**
     * 初始化推流参数
     *
     * @param activityId 活动ID
     * @param userId     用户ID
     * @param secretKey  用户秘钥
     */
    public static void init(String activityId, String userId, String secretKey) {
        LetvPublisher.userId = userId;
        LetvPublisher.secretKey = secretKey;
        LetvPublisher.activityId = activityId;
    }

    /**
     * 网络请求机位信息：获取机位信息，判断状态、直播类型、获取推流地址
     *
     * @param callBack
     */
    public void handleMachine(LetvRecorderCallback<ArrayList<LivesInfo>> callBack) {

        // When any credential is empty, it returns without calling the callback at all.
        if (TextUtils.isEmpty(activityId) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(secretKey)) {
            LeLog.w("请注意你是否调用过LetvPublisher.init()方法？？");
            return;
        }
        LeLog.d("handleMachine,活动ID:" + activityId);
        LeLog.d("handleMachine,用户ID:" + userId);
        LeLog.d("handleMachine,secretKey:******");
        LeLog.d("handleMachine,时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // A new fetcher is made on every call, and only the latest is kept for stopPublish and
        // release to cancel.
        machineRequest = new ActivityFetcher();
        MachineCallback machineCallback = new MachineCallback(this, callBack);
        machineRequest.fetch(userId, secretKey, activityId, machineCallback);
    }

    /**
     * 选择机位
     *
     * @param index
     */
    public boolean selectMachine(int index) {

        // Needs a successful handleMachine, so that recorderInfo is set, and an index inside
        // livesInfos. The index is zero-based, while the log prints index + 1.
        LivesInfo livesInfo = recorderInfo.livesInfos.get(index);
        boolean result = false;

        // An entry whose status is not 0 returns false and leaves the current stream URL
        // unchanged.
        if (livesInfo.status == 0) {// 状态为0的机位才可选择
            setUrl(livesInfo.pushUrl);
            result = true;
        }
        LeLog.d("选择机位，当前选择机位：" + (index + 1) + ";选择机位" + (result ? "成功" : "失败"));
        return result;
    }

    @Override
    public void stopPublish() {
        // The stream stops first (super only logs if nothing is publishing); the pending request
        // is cancelled either way.
        super.stopPublish();
        if (machineRequest != null) {
            machineRequest.cancel();//直接取消请求
            machineRequest = null;
        }
        if (recorderInfo != null) {
            recorderInfo = null;
        }
    }

    @Override
    public void release() {
        super.release();
        if (machineRequest != null) {
            machineRequest.cancel();//直接取消请求
            machineRequest = null;
        }
        if (recorderInfo != null) {
            recorderInfo = null;
        }
        // The credentials are cleared, so init must be called again before the next handleMachine.
        LetvPublisher.activityId = null;
        LetvPublisher.userId = null;
        LetvPublisher.secretKey = null;
        instance = null;

    }


}
