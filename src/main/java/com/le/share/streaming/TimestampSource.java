package com.le.share.streaming;

/**
 * Supplies the stream timestamp that RtmpPublisher uses for video when the source's timestamp mode
 * is 2.
 */
public interface TimestampSource {
	long getTimestamp();
}
