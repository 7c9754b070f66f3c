/*
 * Result listener for the end-stage report: it logs a warning to console and file whenever the
 * request's status code is not 200, and does nothing on success.
 */
package com.letv.statistics;

import com.b.a.a.task.HttpAsyncTask;
import com.b.a.a.task.OnResultListener;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogLevel;

final class EndCallback implements OnResultListener {

	final StatisticsReporter reporter;

	EndCallback(StatisticsReporter reporter) {
		this.reporter = reporter;
	}

	@Override
	public final void onResult(HttpAsyncTask httpAsyncTask, Object result) {
		if (httpAsyncTask.getStatusCode() != 200) {
			LeLog.w(LogLevel.KLogConsoleFile,"Statistics", "注意,end状态发送失败!!");
		}
	}

}
