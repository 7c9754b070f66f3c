package com.le.share.streaming.rtmp;

/**
 * One measurement of bytes and frames at a timestamp, carried in messages 4 and 5.
 */
final class BitrateSample {
    final RtmpPublisher publisher;
    public int bytes;
    public int frames;
    public long timestamp;

    public BitrateSample(RtmpPublisher rtmpPublisher, int bytes, long timestamp, int frames) {
        this.publisher = rtmpPublisher;
        this.bytes = bytes;
        this.timestamp = timestamp;
        this.frames = frames;
    }
}
