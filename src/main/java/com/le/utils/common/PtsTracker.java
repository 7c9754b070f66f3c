package com.le.utils.common;

/**
 * Logs each video frame's camera time (ns) beside the presentation time (ms) given to it.
 */
public final class PtsTracker {
    /**
     * Debug level. The two values are in different units: nanoseconds in, milliseconds given.
     */
    public static void trackVideoFrame(long timestampNs, long ptsMs) {
        Logger.debug("PtsTracker", "frame " + timestampNs + " -> " + ptsMs + " ms");
    }
}
