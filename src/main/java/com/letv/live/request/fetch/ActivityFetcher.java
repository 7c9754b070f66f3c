/*
 * Chains the token request and the activity-info request for one activity and reports the outcome
 * to a ResultCallback. fetch stores its inputs in package fields, which TokenResultListener reads
 * to build the follow-up and retry requests, and then starts the token request. cancel stops
 * whichever requests are still held.
 */
package com.letv.live.request.fetch;

import com.b.a.a.task.OnResultListener;
import com.letv.live.request.ActivityInfoRequest;
import com.letv.live.request.ResultCallback;
import com.letv.live.request.TokenRequest;
import com.letv.recorder.util.LeLog;

/**
 * 获取活动信息
 */
public final class ActivityFetcher {

	/** TOKEN请求 */
	TokenRequest tokenRequest;

	/** 活动详情请求 */
	ActivityInfoRequest activityInfoRequest;

	/** 用户ID */
	String userId;

	/** 用户授权码 */
	String secret;

	/** 活动ID */
	String activityId;

	/** 结果返回监听 */
	ResultCallback listener;

	/** TOKEN请求结果监听 */
	OnResultListener tokenListener = new TokenResultListener(this);
	
	public void fetch(String userId, String secret, String activityId, ResultCallback callback){
		this.userId = userId;
		this.secret = secret;
		this.activityId = activityId;
		this.listener = callback;
		tokenRequest = new TokenRequest(userId, secret, activityId);
		tokenRequest.setMode(0);
		// LeLog.stepStartTime is a shared static used to log each step's duration.
		LeLog.stepStartTime = System.currentTimeMillis();
		tokenRequest.setListener(tokenListener);
		tokenRequest.execute();
		
	}
	
	/**
	 * Each field is nulled after cancelling, so a repeated call finds nothing left to cancel.
	 */
	public void cancel(){
		if (tokenRequest != null) {
			tokenRequest.cancel(true);
			tokenRequest = null;
		}
		if (activityInfoRequest != null) {
			activityInfoRequest.cancel(true);
			activityInfoRequest = null;
		}
	}

}
