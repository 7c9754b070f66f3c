/*
 * Fetches one activity's details using a token obtained by the token request, and turns the reply
 * into an ApiResponse. buildUrl supplies the HTTPS endpoint, and getParams supplies the
 * activityId, token and ver=v4 parameters. The task passes the response body to parseResult, which
 * records the HTTP status as the response code. On 200, parseResult also fills data with a
 * RecorderInfo built by parseActivityInfo.
 */
package com.letv.live.request;

import android.net.Uri;
import android.text.TextUtils;

import com.b.a.a.task.HttpAsyncTask;
import com.letv.recorder.bean.LivesInfo;
import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.util.LeLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityInfoRequest extends HttpAsyncTask {
	private String activityId = "";

	private String token = "";

	public ActivityInfoRequest(String activityId, String token) {
		this.activityId = activityId;
		this.token = token;
	}

	@Override
	public final Uri.Builder buildUrl() {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("https");
		builder.authority("api.live.letvcloud.com");
		builder.path("/rtmp/getActivityInfoForUploadSDK");
		return builder;
	}

	@Override
	public final Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("activityId", activityId);
		params.put("token", token);
		params.put("ver", "v4");
		return params;
	}

	@Override
	public final Object parseResult(Object result) {
		LeLog.d("获取Activity请求地址:" + getRequestUrl());
		// A null or empty body yields null instead of an ApiResponse, and ActivityInfoListener
		// reports that as failure code -1.
		if (result == null || TextUtils.isEmpty(result.toString())) {
			return null;
		}
		ApiResponse apiResponse = new ApiResponse();
		apiResponse.setCode(getStatusCode());
		// The HTTP status alone picks the branch and stays the response code, whatever the body
		// holds.
		switch (getStatusCode()) {
		case 200:
			try {
				apiResponse.setData(parseActivityInfo(result.toString()));
			} catch (JSONException e) {
				e.printStackTrace();
				LeLog.e("请求活动信息JSON解析错误", e);
				apiResponse.setMsg("请求活动信息JSON解析错误");
			}
			// 继续读取errMsg
		case 400:
		case 500:
			try {
				// This runs on 400 and 500, and also by fall-through from 200. The body's errMsg,
				// or an empty string when it is absent, becomes msg and replaces any parse-error
				// text set above.
				JSONObject json = new JSONObject(result.toString());
				apiResponse.setMsg(json.optString("errMsg"));
			} catch (JSONException e) {
				e.printStackTrace();
				LeLog.e("请求活动信息请求400或500后JSON解析错误", e);
				apiResponse.setMsg("请求活动信息请求400或500后JSON解析错误");
			}
			break;
		// Any other status leaves data null and sets a generic network-error message.
		default:
			apiResponse.setMsg("其他网络异常");
			break;
		}
		return apiResponse;
	}

	/**
	 * 解析活动信息
	 */
	private static RecorderInfo parseActivityInfo(String result) throws JSONException {
		RecorderInfo info = new RecorderInfo();
		JSONObject json = new JSONObject(result);
		info.activityId = json.optString("activityId");
		info.liveNum = json.optString("liveNum");
		info.activityName = json.optString("activityName");
		info.playerPageUrl = json.optString("playerPageUrl");
		info.description = json.optString("description");
		info.coverImgUrl = json.optString("coverImgUrl");
		// Absent times default to 0 and absent flags to -1. PublishStatusManager treats any
		// needRecord other than 1 as recording off, and any activityState outside 0 to 2 as a
		// failed status check.
		info.startTime = json.optLong("startTime", 0);
		info.endTime = json.optLong("endTime", 0);
		info.needRecord = json.optInt("needRecord", -1);
		info.activityState = json.optInt("activityState", -1);
		// A missing "lives" array or a non-object entry throws JSONException.
		JSONArray array = json.getJSONArray("lives");
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			LivesInfo liveInfo = new LivesInfo();
			liveInfo.machine = item.optInt("machine");
			liveInfo.liveId = item.optString("liveId");
			liveInfo.status = item.optInt("status");
			liveInfo.streamId = item.optString("streamId");
			liveInfo.pushUrl = item.optString("pushUrl");
			// Entries are added in the server's array order; an empty array adds nothing to
			// livesInfos.
			info.livesInfos.add(liveInfo);
		}
		return info;
	}

}
