/*
 * Audio frame queued for AudioSendThread; Packet's constructor copies the payload and keeps the
 * timestamp.
 */
package com.le.share.streaming.rtmp;

final class AudioPacket extends Packet {
    final RtmpPublisher publisher;

    public AudioPacket(RtmpPublisher rtmpPublisher, byte[] data, int size, int timestamp) {
        super(rtmpPublisher, data, size, timestamp);
        this.publisher = rtmpPublisher;
    }
}
