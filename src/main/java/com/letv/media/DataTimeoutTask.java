/*
 * Fires ten seconds after data streaming starts if no first video frame has been sent, reporting
 * error -100000 through the handler and clearing its timer fields.
 */
package com.letv.media;

import com.letv.recorder.util.LeLog;

import java.util.TimerTask;

final class DataTimeoutTask extends TimerTask {
	final RtmpEventHandler owner;

	DataTimeoutTask(RtmpEventHandler handler){
		super();
		owner = handler;
	}

	@Override
	public final void run() {
		LeLog.e("连接建立了，但是数据超时未发送成功", null);
		owner.handleError(-100000);
		owner.timeoutTask = null;
		owner.timer = null;
	}
}
