package com.le.share.streaming;

import com.le.audio.AudioSink;
import com.le.share.streaming.rtmp.StreamSource;
import com.le.utils.common.Logger;

import java.io.IOException;

/**
 * One streaming session: the primary source carries video, the secondary audio. start runs the
 * sources' readers and has the primary source's sink encode into their pipes; stop ends the
 * encoder, closes the pipes' write ends so the readers see the end, and stops the readers.
 */
public final class MediaPipeline implements StreamingControl {
	private final StreamSource primarySource;
	private final StreamSource secondarySource;
	private AudioSink sink;
	private boolean running = false;

	MediaPipeline(StreamSource primarySource, StreamSource secondarySource) {
		this.primarySource = primarySource;
		this.secondarySource = secondarySource;
	}

	public final StreamSource getPrimarySource() {
		return primarySource;
	}

	public final StreamSource getSecondarySource() {
		return secondarySource;
	}

	@Override
	public final synchronized void start() {
		if (running) {
			return;
		}
		if (primarySource != null) {
			primarySource.start();
			sink = primarySource.getAudioSink();
		}
		if (secondarySource != null) {
			secondarySource.start();
		}
		if (sink != null) {
			sink.startRecording(primarySource.getOutput(),
					secondarySource != null ? secondarySource.getOutput() : null);
		}
		running = true;
	}

	@Override
	public final synchronized void stop() {
		if (!running) {
			return;
		}
		running = false;
		if (sink != null) {
			sink.stopRecord();
		}
		finish(primarySource);
		finish(secondarySource);
	}

	@Override
	public final synchronized boolean isRunning() {
		return running;
	}

	private static void finish(StreamSource source) {
		if (source == null) {
			return;
		}
		try {
			source.getOutput().close();
		} catch (IOException e) {
			Logger.error("MediaPipeline", "close pipe failed: " + e.getMessage());
		}
		source.stop();
	}
}
