package com.le.share.streaming.rtmp;

/**
 * One drop report: the frames and bytes purged from a queue and the delay that caused it, carried
 * in messages 4 and 5.
 */
final class DropReport {
    final RtmpPublisher publisher;
    public int frames;
    public long bytes;
    public int delay;

    public DropReport(RtmpPublisher rtmpPublisher, int frames, long bytes, int delay) {
        this.publisher = rtmpPublisher;
        this.frames = frames;
        this.bytes = bytes;
        this.delay = delay;
    }
}
