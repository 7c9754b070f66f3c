package com.le.audio;

/**
 * Microphone format that AudioRecorder reads and the AAC encoder is set up with.
 */
public final class AudioConfig {
    public final int sampleRate;
    /** AudioFormat.CHANNEL_IN_MONO (16) or CHANNEL_IN_STEREO (12). */
    public final int channelConfig;
    /** Bytes read from the microphone at a time. */
    public final int bufferSize;

    public AudioConfig(int sampleRate, int channelConfig, int bufferSize) {
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.bufferSize = bufferSize;
    }
}
