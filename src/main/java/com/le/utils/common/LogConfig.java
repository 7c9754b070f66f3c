package com.le.utils.common;

/**
 * Log level of the streaming library; reset when a publish starts.
 */
public final class LogConfig {
    /**
     * Volatile so a reset on the publishing thread is seen by all readers; 0 is also the starting
     * level.
     */
    private static volatile int level = 0;

    public static void reset() {
        level = 0;
    }

    public static int getLevel() {
        return level;
    }
}
