/*
 * Performs one blocking GET or POST through HttpURLConnection and returns the response body
 * decoded as UTF-8. Callers set the URL and params, call doGet or doPost, then read getStatusCode
 * and getRequestUrl, which reflect the last call. GET puts the params in the query string, while
 * POST sends them as a form-encoded body. FileUploadEngine reuses the same fields for its uploads.
 */
package com.b.a.a.http;

import android.net.Uri.Builder;
import android.util.Log;

import org.apache.http.HttpStatus;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HttpEngine {

	private String url;

	/**
	 * Entries with null values are dropped for both GET and POST.
	 */
	private Map<String, String> params;
	private Map<String, String> headers;

	/**
	 * Stays 200 until a request reaches a response; set to -1 when an exception aborts the request.
	 */
	protected int statusCode = HttpStatus.SC_OK;
	/**
	 * The URL plus query string of the last request. It is recorded even for POST, where the query
	 * is sent as the body instead.
	 */
	private String requestUrl;

	/**
	 * 获取请求的url及参数
	 * 
	 * @return url
	 */
	public final String getRequestUrl() {
		return requestUrl;
	}

	protected final void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public final Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * After this the request carries only the default Content-Type header.
	 */
	public final void clearHeaders() {
		this.headers = null;
	}

	public final Map<String, String> getParams() {
		return params;
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setParams(Map<String, String> params) {
		this.params = params;
	}

	public final int getStatusCode() {
		return statusCode;
	}

	public final String doGet() {
		return executeRequest("GET");
	}

	public final String doPost() {
		return executeRequest("POST");
	}

	/**
	 * Returns null without touching statusCode when no URL is set. A response sets statusCode to
	 * its HTTP code, and any exception sets it to -1. Only 200 and 400 bodies are returned; other
	 * codes yield null.
	 */
	private String executeRequest(String method) {
		if (url == null) {
			return null;
		}

		HttpURLConnection conn = null;
		InputStream is = null;
		String result = null;

		Builder uriBuilder = new Builder();
		String key;

		if (params != null) {
			Set<String> paramsSet = params.keySet();
			for (Iterator<String> it = paramsSet.iterator(); it.hasNext();) {
				key = it.next();
				if (params.get(key) != null) {
					uriBuilder.appendQueryParameter(key, params.get(key));
				}
			}
		}

		try {
			requestUrl = url + uriBuilder.build().toString();

			String httpUrl;
			if (method.equals("GET")) {
				httpUrl = url + uriBuilder.build().toString();
			} else {
				httpUrl = url;
			}

			conn = (HttpURLConnection) new URL(httpUrl).openConnection();
			// 设置是否向HttpURLConnection输出
			if (method.equals("POST")) {
				// Output is enabled only for POST, and a body is written only when params is
				// non-null.
				conn.setDoOutput(true);
			}
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);

			// 设置请求方法
			conn.setRequestMethod(method);

			// 设置请求属性
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			if (headers != null) {
				Set<String> headersSet = headers.keySet();
				for (Iterator<String> it = headersSet.iterator(); it.hasNext();) {
					key = it.next();
					conn.setRequestProperty(key, headers.get(key));
				}
			}

			Log.d("HttpEngine", "url: " + conn.getURL());
			// 连接
			conn.connect();

			Log.d("HttpEngine", "doHttpRequest connected, url: " + conn.getURL());

			if (method.equals("POST") && params != null) {

				DataOutputStream out = new DataOutputStream(
						conn.getOutputStream());

				// Strip the leading '?' so the body is plain form data, e.g. "?a=1&b=2" becomes
				// "a=1&b=2"; with no params the body is empty.
				String postParam = uriBuilder.build().toString();
				postParam = postParam.isEmpty() ? postParam : postParam.substring(1);
				Log.d("HttpEngine", "postParam: " + postParam);
				out.write(postParam.getBytes());
				// 刷新
				out.flush();
				// 关闭输出流
				out.close();
			}

			int state = conn.getResponseCode();
			// A 400 body comes from the error stream so the caller can parse the server's error
			// text. If getErrorStream returns null, the inner catch swallows the exception and
			// result stays null.
			if (state == HttpStatus.SC_OK || state == HttpStatus.SC_BAD_REQUEST) {
				if (state == HttpStatus.SC_OK) {
					is = conn.getInputStream();
				} else {
					is = conn.getErrorStream();
				}

				try {
					byte[] data = readStream(is);
					if (data != null) {
						result = new String(data, "UTF-8");
					}
				} catch (Exception e) {
				}
				Log.d("HttpEngine", "------" + result);
			}

			// Set for every response code, so after a 404 statusCode is 404 and the result is
			// null.
			statusCode = state;

		} catch (RuntimeException e) {
			statusCode = -1;
			e.printStackTrace();
			Log.d("HttpEngine", "RuntimeException message: " + e.getMessage());
		} catch (Exception e) {
			statusCode = -1;
			e.printStackTrace();
			Log.d("HttpEngine", "message: " + e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// 释放链接
			if (conn != null) {
				conn.disconnect();

			}
		}

		return result;
	}

	/**
	 * 从InputStream中读出数据并返回byte[]
	 */
	private static byte[] readStream(InputStream stream) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		byte[] buf = new byte[1024];
		int n = 0;

		try {
			while ((n = stream.read(buf)) != -1)
				bos.write(buf, 0, n);
			buf = bos.toByteArray();

		} catch (IOException e) {
			buf = null;
			e.printStackTrace();
		}

		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buf;
	}
}
