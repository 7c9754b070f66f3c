/*
 * Callback that receives the finished task and its parsed result from onPostExecute.
 */
package com.b.a.a.task;

public interface OnResultListener {
	public void onResult(HttpAsyncTask task, Object result);
}
