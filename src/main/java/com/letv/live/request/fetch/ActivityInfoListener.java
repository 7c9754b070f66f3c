/*
 * Turns the activity-info request's ApiResponse into a ResultCallback call. Code 200 passes the
 * parsed RecorderInfo to onSuccess, and a null result fails with -1. Any other code forwards the
 * response's code and message to onFailure.
 */
package com.letv.live.request.fetch;

import com.b.a.a.task.HttpAsyncTask;
import com.b.a.a.task.OnResultListener;
import com.letv.live.request.ApiResponse;
import com.letv.live.request.ResultCallback;
import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.util.LeLog;

/**
 * 处理活动信息
 */
final class ActivityInfoListener implements OnResultListener {

	final ResultCallback listener;
	
	final ActivityFetcher fetcher;
	
	ActivityInfoListener(ActivityFetcher fetcher, ResultCallback listener) {
		this.fetcher = fetcher;
		this.listener = listener;
	}
	
	@Override
	public final void onResult(HttpAsyncTask task, Object result) {
		if (result == null) {
			LeLog.e("获取机位信息失败,无返回值", null);
			listener.onFailure(-1, "获取机位信息失败,无返回值");
			return;
		}
		ApiResponse apiResponse = (ApiResponse) result;
		switch (apiResponse.getCode()) {
		case 200:
			RecorderInfo recorderInfo = (RecorderInfo) apiResponse.getData();
			// The elapsed time is measured from the stepStartTime that TokenResultListener reset
			// just before starting this request.
			LeLog.d("请求机位信息成功,耗时:" + (System.currentTimeMillis() - LeLog.stepStartTime));
			listener.onSuccess(recorderInfo);
			break;
		default:
			LeLog.e("获取TOKEN失败,其他错误,错误码:" + apiResponse.getCode() +";错误原因:" + apiResponse.getMsg(), null);
			listener.onFailure(apiResponse.getCode(), apiResponse.getMsg());
			break;
		}
	}

}
