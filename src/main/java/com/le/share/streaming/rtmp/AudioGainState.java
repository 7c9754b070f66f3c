/*
 * Per-publisher audio gain, starting at 1.0 (level unchanged), and a mute flag that starts off.
 */
package com.le.share.streaming.rtmp;

final class AudioGainState {
    final RtmpPublisher publisher;
    public float gain;
    public boolean muted;

    AudioGainState(RtmpPublisher rtmpPublisher) {
        this.publisher = rtmpPublisher;
        this.gain = 1.0f;
        this.muted = false;
    }
}
