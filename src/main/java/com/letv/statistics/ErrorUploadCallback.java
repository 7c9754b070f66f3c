/*
 * Result listener for the local log upload started by uploadLocalLog; it turns the task outcome
 * into log lines and an onSucess or onFailed call on the optional recorder callback.
 */
package com.letv.statistics;

import com.b.a.a.task.HttpAsyncTask;
import com.b.a.a.task.OnResultListener;
import com.letv.recorder.callback.LetvRecorderCallback;
import com.letv.recorder.util.LeLog;

final class ErrorUploadCallback implements OnResultListener {

	final LetvRecorderCallback callback;

	ErrorUploadCallback(LetvRecorderCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onResult(HttpAsyncTask httpAsyncTask, Object result) {
        // Lifts the write ban that uploadLocalLog sets just before starting the upload, so logging
        // resumes on every outcome path.
        LeLog.setBanWrite(false);

        // A null task is treated as the upload exceeding its allowed time and reported with code
        // -2.
        if (httpAsyncTask == null) {
            LeLog.w("文件上传超出允许时间");

            if (callback != null) {
                callback.onFailed(-2, result.toString());
            }

            return;
        }

        if (httpAsyncTask.getStatusCode() != -1) {
            LeLog.d("错误文件上报地址:" + (httpAsyncTask != null ? httpAsyncTask.getRequestUrl() : ""));
        }

		if (httpAsyncTask.getStatusCode() == 200) {
			LeLog.d("上报日志文件成功");

            if (callback != null) {
                callback.onSucess("错误文件上报成功");
            }
		} else {
			LeLog.w("错误文件上报失败,httpRequest.getStatusCode():" + httpAsyncTask.getStatusCode() + ",错误原因："
					+ (result != null ? result.toString() : null));

            if (callback != null) {
                callback.onFailed(httpAsyncTask != null ? httpAsyncTask.getStatusCode() : -1, "错误文件上报失败,错误码：" + httpAsyncTask.getStatusCode());
            }
		}
	}

}
