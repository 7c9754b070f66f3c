/*
 * Handles the token request's ApiResponse. On 200 it starts the activity-info request with the
 * returned token, and on a 400 marked for retry it sends a new token request with the same inputs
 * and listener. Any other outcome is reported as a failure to the fetcher's callback.
 */
package com.letv.live.request.fetch;

import com.b.a.a.task.HttpAsyncTask;
import com.b.a.a.task.OnResultListener;
import com.letv.live.request.ActivityInfoRequest;
import com.letv.live.request.ApiResponse;
import com.letv.live.request.TokenRequest;
import com.letv.recorder.util.LeLog;

/**
 * 处理token请求结果,并请求活动信息
 */
final class TokenResultListener implements OnResultListener {

	final ActivityFetcher fetcher;
	
	TokenResultListener(ActivityFetcher fetcher) {
		this.fetcher = fetcher;
	}
	
	@Override
	public final void onResult(HttpAsyncTask task, Object result) {
		if (result == null) {
			LeLog.e("获取TOKEN失败,无返回值", null);
			fetcher.listener.onFailure(-1, "获取TOKEN失败,无返回值");
			return;
		}
		ApiResponse response = (ApiResponse) result;
		switch (response.getCode()) {
		case 200:
			LeLog.d("请求Token成功,耗时:" + (System.currentTimeMillis() - LeLog.stepStartTime));
			// The new request is stored on the fetcher so that cancel can stop it. On 200, the
			// response data is the token string set by TokenRequest.
			fetcher.activityInfoRequest = new ActivityInfoRequest(fetcher.activityId, (String) response.getData());
			fetcher.activityInfoRequest.setMode(0);
			LeLog.stepStartTime = System.currentTimeMillis();
			fetcher.activityInfoRequest.setListener(new ActivityInfoListener(fetcher, fetcher.listener));
			fetcher.activityInfoRequest.execute();
			break;
		case 400:
			// The new TokenRequest starts with clockRetryCount zero, while the corrected clock persists
			// in ClockTimer.
			if (response.isRetry()) {
				fetcher.tokenRequest = new TokenRequest(fetcher.userId, fetcher.secret, fetcher.activityId);
				fetcher.tokenRequest.setMode(0);
				LeLog.stepStartTime = System.currentTimeMillis();
				// Reusing the fetcher's shared listener routes the retry's result back into this
				// same method.
				fetcher.tokenRequest.setListener(fetcher.tokenListener);
				fetcher.tokenRequest.execute();
			}else{
				LeLog.e("获取TOKEN失败,返回400", null);
				fetcher.listener.onFailure(response.getCode(), response.getMsg());
			}
			break;
		default:
			// This branch also covers code -1 from a token JSON failure.
			LeLog.e("获取TOKEN失败,其他错误,错误码:" + response.getCode() +";错误原因:" + response.getMsg(), null);
			fetcher.listener.onFailure(response.getCode(), response.getMsg());
			break;
		}
	}
}
