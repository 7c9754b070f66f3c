/*
 * Runs an HTTP request off the UI thread and hands the parsed result to a listener. doInBackground
 * picks GET or POST by mode, builds a fresh HttpEngine from buildUrl() and getParams(), retries
 * while the status is not 200, and passes the body to parseResult. onPreExecute and onPostExecute
 * show and dismiss an optional progress dialog around the request.
 */
package com.b.a.a.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.b.a.a.http.HttpEngine;

import java.util.Map;

public abstract class HttpAsyncTask extends BaseAsyncTask<Object, Object, Object> {

	public abstract Uri.Builder buildUrl();

	public abstract Map<String, String> getParams();

	public abstract Object parseResult(Object result);

	// 请求模式: 0 GET, 1 POST, 2 上传文件(见FileUploadTask)
	protected int mode;

	protected Context context;
	public ProgressDialog progressDialog;

	public OnResultListener listener;

	protected HttpEngine engine;

	/** 请求失败(状态码不是200)后再发送的次数 */
	protected int retryCount;

	/**
	 * 获取请求的url及参数
	 * 
	 * @return url
	 */
	public final String getRequestUrl() {
		// engine is set only once doInBackground runs, so calling this earlier throws a
		// NullPointerException, unlike getStatusCode.
		return engine.getRequestUrl();
	}

	public final int getStatusCode() {
		if (engine != null) {
			return engine.getStatusCode();
		} else {
			return -1;
		}
	}

	public HttpAsyncTask() {
		mode = 0;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void setListener(OnResultListener listener) {
		this.listener = listener;
	}

	public final void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * buildUrl() as a string; the system property recorder.server (e.g. "http://127.0.0.1:8080"),
	 * when set, replaces its scheme and authority.
	 */
	final String buildRequestUrl() {
		String url = buildUrl().build().toString();
		String server = System.getProperty("recorder.server");
		return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Because of the cast, context must be an Activity whenever a dialog is set.
		if (context != null && progressDialog != null && !((Activity) context).isFinishing()) {
			progressDialog.show();
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		switch (mode) {
		case 1:
			engine = new HttpEngine();
			engine.setUrl(buildRequestUrl());
			engine.setParams(getParams());
			engine.clearHeaders();
			String result = engine.doPost();
			// Each call creates a new engine whose statusCode starts at 200, so the loop stops at
			// the first attempt that gets 200.
			for (int i = 0; i < retryCount && engine.getStatusCode() != 200 && !isCancelled(); i++) {
				result = engine.doPost();
			}
			return parseResult(result);
		case 0:
			return parseResult(fetch());
		// Any mode other than 0 or 1 falls back to GET.
		default:
			return parseResult(fetch());
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (context != null && progressDialog != null && !((Activity) context).isFinishing()
				&& progressDialog.isShowing()) {
			try {
				progressDialog.hide();
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				Log.d(this.getClass().toString(), "Exception = " + e + " message = " + e.getMessage()
						+ " getLocalizedMessage = " + e.getLocalizedMessage());
			}
		}
		// The listener gets the parsed result on the UI thread, after the dialog handling.
		if (listener != null) {
			listener.onResult(this, result);
		}
	}

	private String fetch() {
		engine = new HttpEngine();
		engine.setUrl(buildRequestUrl());
		engine.setParams(getParams());
		engine.clearHeaders();
		String result = engine.doGet();
		for (int i = 0; i < retryCount && engine.getStatusCode() != 200 && !isCancelled(); i++) {
			result = engine.doGet();
		}
		return result;
	}
}
