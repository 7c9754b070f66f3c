/*
 * Default listener installed by RetryPublishDispatcher so dispatch always has a target; it ignores
 * every event.
 */
package com.letv.media;

import com.letv.recorder.callback.PublishListener;

final class NoOpPublishListener implements PublishListener {
	final RetryPublishDispatcher owner;

	NoOpPublishListener(RetryPublishDispatcher dispatcher) {
		super();
		owner = dispatcher;
	}

	public void onPublish(int what, String des,
			Object... extra) {
	}
}
