/*
 * Video frame queued for VideoSendThread. It adds a keyframe flag, passed to sendvideo, to
 * Packet's copied payload and timestamp.
 */
package com.le.share.streaming.rtmp;

final class VideoPacket extends Packet {
    final RtmpPublisher publisher;
    public boolean keyFrame;

    public VideoPacket(RtmpPublisher rtmpPublisher, byte[] data, int size, boolean keyFrame, int timestamp) {
        super(rtmpPublisher, data, size, timestamp);
        this.publisher = rtmpPublisher;
        this.keyFrame = keyFrame;
    }
}
