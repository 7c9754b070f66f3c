package com.le.share.streaming.rtmp;

/**
 * Gain and mute settings start at unity gain and unmuted.
 */
final class AudioGainState {
    final RtmpPublisher publisher;
    public float gain;
    public boolean muted;

    private AudioGainState(RtmpPublisher rtmpPublisher) {
        this.publisher = rtmpPublisher;
        this.gain = 1.0f;
        this.muted = false;
    }

    // Package-level entry point to the private constructor; the byte is ignored.
    AudioGainState(RtmpPublisher rtmpPublisher, byte marker) {
        this(rtmpPublisher);
    }
}
