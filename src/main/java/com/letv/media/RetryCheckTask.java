/*
 * Checks once per tick whether a failed session can be republished. After five checks without
 * success it gives up: retryCount goes 1 through 5 on the first five runs, and the sixth run
 * resets it and reports 102.
 */
package com.letv.media;

import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.NetworkUtils;

import java.util.TimerTask;

final class RetryCheckTask extends TimerTask {
	private Object[] args;
	private String message;

	public RetryCheckTask(RetryPublishDispatcher dispatcher, String message, Object... args) {
		super();
		this.owner = dispatcher;
		this.message = message;
		this.args = args;
	}

	final RetryPublishDispatcher owner;

	@Override
	public final void run() {
		if (owner.retryCount < 5) {
			owner.retryCount++;
			if (NetworkUtils.isNetAvailable(owner.context)) {
				// Republishes only when the network is up and the previous session's stop event
				// (110) has arrived, then stops its own timer.
				if (owner.stopReceived && owner.publisher != null) {
					owner.stopReceived = false;
					LeLog.w("MediaPublisherRecorder", "收到网络建立的消息,上次的推流成功结束了。开始重试推流");
					owner.publisher.republish();
					owner.retryTask.cancel();
					owner.retryTimer.cancel();
					owner.retryTask = null;
					owner.retryTimer = null;
					return;
				}
			}
			LeLog.w("MediaPublisherRecorder", "等待1秒后:再次检查网络,检查是否收到停止条件?" + owner.retryCount);
		} else {
			owner.retryCount = 0;
			LeLog.w("MediaPublisherRecorder", "十秒重试已经结束了,停止定时器");
			owner.retryPending = false;
			owner.listener.onPublish(102, message, args);
			owner.retryTask.cancel();
			owner.retryTimer.cancel();
			owner.retryTask = null;
			owner.retryTimer = null;
		}
	}
}
