package com.le.utils.common;

/**
 * Follows the timestamp of the last video frame sent, cleared when streaming stops.
 */
public final class SendTimeTracker {
    private static volatile int lastTimestamp = -1;

    public static void onVideoSent(int timestamp) {
        lastTimestamp = timestamp;
        Logger.debug("SendTimeTracker", "video sent " + timestamp);
    }

    public static void reset() {
        lastTimestamp = -1;
    }
}
