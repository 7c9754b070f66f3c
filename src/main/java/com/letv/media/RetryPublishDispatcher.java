/*
 * Sits between the publisher's callbacks and the app's PublishListener, forwarding event codes.
 * retryEnabled starts false; while false, every event is forwarded and 10000000 is turned into
 * 102. With retry on, 10000000 instead starts a RetryCheckTask timer, and while retryPending is
 * set, other events are suppressed or reported as a retry failure. RetryCheckTask reads and clears
 * the timer, count and flag fields directly.
 */
package com.letv.media;

import android.content.Context;

import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.util.LeLog;
import com.letv.statistics.StatisticsReporter;

import java.util.Timer;

/**
 * 重试推流分发器
 */
public final class RetryPublishDispatcher {
	private boolean retryEnabled = false;
	private long retryDelay = 1000;
	PublishListener listener;
	Context context;
	MediaPublisher publisher;
	Timer retryTimer;
	RetryCheckTask retryTask;
	int retryCount = 0;
	boolean retryPending = false;
	boolean stopReceived = false;

	public RetryPublishDispatcher() {
		super();
		retryCount = 0;
		retryPending = false;
		stopReceived = false;
		if (listener == null) {
			listener = new NoOpPublishListener(this);
		}
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	public final void setListener(PublishListener listener) {
		this.listener = listener;
	}

	public final void dispatch(int message, String description, Object... data) {
		if (!retryEnabled) {
			// With retry off, a failure after the first frame reaches the app as an ordinary 102.
			if (message == 10000000) {
				this.listener.onPublish(102, description, data);
			} else {
				listener.onPublish(message, description, data);
			}
			return;
		}
		switch (message) {
		case 10000000:
			// Any earlier retry timer is cancelled before a new one replaces it.
			if (retryTimer != null || retryTask != null) {
				retryTask.cancel();
				retryTimer.cancel();
			}
			retryTimer = new Timer();
			LeLog.d("重试定时器开启");
			retryTask = new RetryCheckTask(this, description, data);
			// First check after retryDelay (1000 ms), then one every 1000 ms.
			retryTimer.schedule(retryTask, retryDelay, 1000);
			retryPending = true;
			// Cleared so republish waits for the 110 produced by this failure's disconnect.
			stopReceived = false;
			break;
		// 102 uploads statistics, then shares the 100 handling: during a retry, either becomes a
		// 102 retry failure and ends the pending state.
		case 102:
			StatisticsReporter.uploadIfEnabled();
			// falls through
		case 100:
			if (retryPending) {
				listener.onPublish(102, "重试推流失败，无法连接RTMP服务器", data);
			} else {
				listener.onPublish(message, description, data);
			}
			retryPending = false;
			break;
		case 110:
			// Marks the last session as fully stopped, which RetryCheckTask needs before
			// republishing; the app does not see it during a retry.
			stopReceived = true;
			if (!retryPending) {
				listener.onPublish(message, description, data);
			} else {
				LeLog.w("MediaPublisherRecorder",
						"等待重试中,收到的上次推流结束的事件:RECORDER_PUSH_STOP_SUCCESS");
			}
			break;
		default:
			// While a retry is pending, codes such as 101, 104, 107 and 108 are dropped.
			if (!retryPending) {
				listener.onPublish(message, description, data);
			}
			break;
		}
	}

	public final void attach(Context context, MediaPublisher publisher) {
		this.context = context;
		this.publisher = publisher;
	}

	/**
	 * Runs only when a timer is active; it reports 102 and stops the timer.
	 */
	public final void pauseRetry() {
		if (retryTimer != null && retryTask != null) {
			listener.onPublish(102, "重试过程中进入后台");
			LeLog.d("MediaPublisherRecorder", "进入后台,停止计时器。后台恢复后重新推流不做处理");
			retryTask.cancel();
			retryTimer.cancel();
			retryTask = null;
			retryTimer = null;
		}
	}

	/**
	 * Stops a running retry timer without notifying the listener.
	 */
	public final void cancelRetry() {
		if (retryTimer != null && retryTask != null) {
			LeLog.d("在重试过程中,用户点击了停止按钮");
			retryTask.cancel();
			retryTimer.cancel();
			retryTask = null;
			retryTimer = null;
		}
	}
}
