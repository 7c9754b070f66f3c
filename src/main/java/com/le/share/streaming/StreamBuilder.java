package com.le.share.streaming;

import android.content.Context;
import android.hardware.Camera;

import com.le.share.streaming.rtmp.InputPump;
import com.le.share.streaming.rtmp.InputReader;
import com.le.share.streaming.rtmp.RtmpPublisher;

/**
 * Collects the settings of a streaming session and builds its MediaPipeline: useVideoSource adds the
 * video source (InputReader), useAudioSource the audio source (InputPump).
 */
public final class StreamBuilder {
	private Camera camera;
	private Context context;
	private RtmpPublisher publisher;
	private AudioEncoderConfig audioConfig;
	private boolean videoEnabled = false;
	private boolean audioEnabled = false;

	public static StreamBuilder newBuilder() {
		return new StreamBuilder();
	}

	public final StreamBuilder setCamera(Camera camera) {
		this.camera = camera;
		return this;
	}

	public final StreamBuilder setContext(Context context) {
		this.context = context;
		return this;
	}

	public final StreamBuilder setPublisher(RtmpPublisher publisher) {
		this.publisher = publisher;
		return this;
	}

	public final StreamBuilder useVideoSource() {
		this.videoEnabled = true;
		return this;
	}

	public final StreamBuilder useAudioSource() {
		this.audioEnabled = true;
		return this;
	}

	public final StreamBuilder setAudioConfig(AudioEncoderConfig config) {
		this.audioConfig = config;
		return this;
	}

	public final MediaPipeline getPipeline() {
		InputReader video = null;
		InputPump audio = null;
		if (videoEnabled) {
			video = new InputReader();
			video.setPublisher(publisher);
		}
		if (audioEnabled) {
			audio = new InputPump();
			audio.setPublisher(publisher);
			audio.setAudioConfig(audioConfig);
		}
		return new MediaPipeline(video, audio);
	}
}
