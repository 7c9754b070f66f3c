/*
 * Runs when the upload timer expires: reports a timeout message to the task's listener, cancels
 * the task, and stops the timer through parseResult.
 */
package com.letv.upload.log;

import java.util.TimerTask;

final class UploadTimeoutTask extends TimerTask {
	final UploadTask owner;

	UploadTimeoutTask(UploadTask target) {
		super();
		this.owner = target;
	}

	@Override
	public final void run() {
		synchronized (this.owner.listener) {
			if (this.owner.listener != null) {
				this.owner.listener.onResult(null, "文件上传超出允许时间");
			}
			this.owner.cancel(true);
			this.owner.parseResult(null);
		}
	}
}
