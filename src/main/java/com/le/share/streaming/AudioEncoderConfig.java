package com.le.share.streaming;

/**
 * Sample rate (Hz) and bitrate (bit/s) of the AAC stream; the sample rate goes into the AAC
 * sequence header.
 */
public final class AudioEncoderConfig {
	public final int sampleRate;
	public final int bitRate;

	public AudioEncoderConfig(int sampleRate, int bitRate) {
		this.sampleRate = sampleRate;
		this.bitRate = bitRate;
	}
}
