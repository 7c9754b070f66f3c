package com.letv.media;

import com.le.share.streaming.TimestampSource;

final class TimeProviderAdapter implements TimestampSource {
	final MediaPublisher media;

	TimeProviderAdapter(MediaPublisher publisher) {
		super();
		media = publisher;
	}

	@Override
	public final long getTimestamp() {
		// The stream timestamp is the ms of the GL view's last encoded frame; glView must be
		// set by publish first.
		return media.glView.getEncodedTimeMs();
	}

}
