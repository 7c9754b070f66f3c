/*
 * Base for queued media frames: copies the first size bytes of the caller's buffer, so the caller
 * may reuse it, and keeps the send timestamp.
 */
package com.le.share.streaming.rtmp;

abstract class Packet {
    final RtmpPublisher publisher;
    public byte[] data;
    public int size;
    public int timestamp;

    public Packet(RtmpPublisher rtmpPublisher, byte[] data, int size, int timestamp) {
        this.publisher = rtmpPublisher;
        this.data = new byte[size];
        System.arraycopy(data, 0, this.data, 0, size);
        this.size = size;
        this.timestamp = timestamp;
    }
}
