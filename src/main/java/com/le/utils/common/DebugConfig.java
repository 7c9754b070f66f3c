package com.le.utils.common;

/**
 * Switches the DebugLog output of the streaming library on or off.
 */
public final class DebugConfig {
    /**
     * Volatile so a switch made on one thread is seen at once by the logging threads; off until
     * set.
     */
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
