package com.letv.live.request;

/**
 * 返回数据结果
 */
public interface ResultCallback {

	/**
	 * 成功获取数据
	 */
	void onSuccess(Object data);

	/**
	 * 获取数据失败
	 */
	void onFailure(int errorCode, String errorReason);
}
