/*
 * Carries one request's outcome from parseResult to its result listener: the HTTP status (or -1
 * after a token JSON failure) as code, an error text, the parsed payload, and a retry flag. Only
 * markRetry sets the retry flag, and nothing clears it.
 */
package com.letv.live.request;

/**
 * 网络请求返回结果封装
 */
public final class ApiResponse {

	/** 状态码 */
	private int code;

	/** 错误描述 */
	private String msg;

	/** 解析后的结果 */
	private Object data;

	/** 时间不一致,需要重试 */
	private boolean retry = false;

	/**
	 * 状态码
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 状态码
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * 错误描述
	 */
	public String getMsg() {
		return msg;
	}

	/**
	 * 错误描述
	 */
	public void setMsg(String msg) {
		this.msg = msg;
	}

	/**
	 * 解析后的结果
	 */
	public Object getData() {
		return data;
	}

	/**
	 * 解析后的结果
	 */
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * 是否需要重试
	 */
	public boolean isRetry() {
		return retry;
	}

	/**
	 * 标记需要重试
	 */
	public void markRetry() {
		this.retry = true;
	}

}
