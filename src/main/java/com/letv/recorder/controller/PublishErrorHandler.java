package com.letv.recorder.controller;

import com.letv.recorder.util.LeLog;

/**
 * Reports every stream error as code 102, then stops publishing as an abnormal stop.
 */
final class PublishErrorHandler implements ErrorCallback{
	final Publisher publisher;
	PublishErrorHandler(Publisher publisher){
		this.publisher=publisher;
	}
	
	@Override
	public final void onError(String errorMsg, Object... payload) {
		LeLog.e("推流出现错误,错误码:102;错误原因:" + errorMsg, null);
		if(publisher.listenerHolder!=null){
			// Skipped before initPublisher, when no dispatcher exists.
			publisher.listenerHolder.dispatch(102, errorMsg, payload);
		}
        publisher.stopPublishing(false);
	}

}
