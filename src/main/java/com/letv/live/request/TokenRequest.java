/*
 * Requests a push token for a user's activity, signs the call with the user's secret, and turns
 * the reply into an ApiResponse. getParams builds the signed parameters with the shared ClockTimer
 * time. parseResult maps the HTTP status onto the response. On a specific 400 clock error, it
 * writes the server's time into ClockTimer and marks the response for retry, so the caller can
 * send a fresh request.
 */
package com.letv.live.request;

import android.net.Uri;
import android.text.TextUtils;

import com.b.a.a.task.HttpAsyncTask;
import com.letv.recorder.util.ClockTimer;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.MD5Utls;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取TOKEN
 */
public final class TokenRequest extends HttpAsyncTask {

	/** 用户授权码 */
	private String secret = "";

	/** 用户ID */
	private String userId = "";

	/** 活动ID */
	private String activityId = "";
	
	/** 获取token失败,重试次数 */
	private int clockRetryCount = 0;

	/**
	 * clockRetryCount lives in this instance, so a fresh instance per attempt restarts the count at
	 * zero.
	 */
	public TokenRequest(String userId, String secret, String activityId) {
		this.userId = userId;
		this.secret = secret;
		this.activityId = activityId;
		this.clockRetryCount = 0;
	}

	@Override
	public final Uri.Builder buildUrl() {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		builder.authority("api.open.letvcloud.com");
		builder.path("/live/execute");
		return builder;
	}

	@Override
	public final Map<String, String> getParams() {
		// A TreeMap keeps the keys sorted, which fixes the order the signature string is built in:
		// activityId, method, timestamp, userid, ver.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("userid", userId);
		params.put("timestamp", ClockTimer.getInstance().getTime()+"");
		params.put("activityId", activityId);
		params.put("ver", "3.0");
		params.put("method", "letv.cloudlive.activity.getPushToken");
		StringBuilder builder = new StringBuilder();
        Iterator<Map.Entry<String,String>> it = params.entrySet().iterator();
        while(it.hasNext()){
                Map.Entry<String,String> e = it.next();
                builder.append(e.getKey());
                builder.append(e.getValue());
        }
        // The secret is appended after all pairs and is never sent itself, so the hashed string
        // runs activityId<id>method<method>timestamp<time>userid<id>ver3.0 followed by the secret.
        // sign is added only after hashing, so it is not part of its own input.
        builder.append(secret);
		params.put("sign", MD5Utls.encodeByMD5(builder.toString()));
		return params;
	}

	@Override
	public final Object parseResult(Object result) {
		LeLog.d("获取TOKEN请求地址:" + getRequestUrl());
		if (result == null || TextUtils.isEmpty(result.toString())) {
			return null;
		}
		ApiResponse apiResponse = new ApiResponse();
		apiResponse.setCode(getStatusCode());
		try {
			switch (getStatusCode()) {
			case 400:
				JSONObject json = new JSONObject(result.toString());
				String errCode = json.optString("errCode");
				String errMsg = json.optString("errMsg");
				long rightTimestamp = json.optLong("rightTimestamp");
				// A retry happens only for errCode E01019 with a positive rightTimestamp, while
				// this instance has retried fewer than three times. Otherwise msg is errCode and
				// errMsg joined with no separator.
				if("E01019".equals(errCode) && rightTimestamp > 0 && clockRetryCount < 3) {
					clockRetryCount++;
					ClockTimer.getInstance().setTime(rightTimestamp);
					apiResponse.markRetry();
					LeLog.w("手机时间不正确,开启重试,当前重试次数:" + clockRetryCount + ",重试时间:" + rightTimestamp);
				} else {
					apiResponse.setMsg(errCode + errMsg);
				}
				break;
			case 500:
				json = new JSONObject(result.toString());
				apiResponse.setMsg(json.optString("errMsg"));
				break;
			case 200:
				json = new JSONObject(result.toString());
				apiResponse.setData(json.optString("token"));
				break;
			default:
				apiResponse.setMsg("其他网络异常");
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON failure replaces the HTTP status with -1, which TokenResultListener reports
			// through its default branch.
			apiResponse.setCode(-1);
			apiResponse.setMsg("JSON解析失败");
		} finally {
			// Returning from finally hands back the response on every path, including after a JSON
			// failure.
			return apiResponse;
		}
	}
}
