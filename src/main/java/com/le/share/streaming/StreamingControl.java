/*
 * Start, stop and running-state contract for a streaming component.
 */
package com.le.share.streaming;

public interface StreamingControl {
	void start();
	void stop();
	boolean isRunning();
}
