package com.le.utils.common;

/**
 * Logs the timestamp of each video frame sent, and when streaming stops.
 */
public final class SendTimeTracker {
    public static void onVideoSent(int timestamp) {
        Logger.debug("SendTimeTracker", "video sent " + timestamp);
    }

    /**
     * Holds no state, so reset only writes a line.
     */
    public static void reset() {
        Logger.debug("SendTimeTracker", "reset");
    }
}
