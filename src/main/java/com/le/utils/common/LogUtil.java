package com.le.utils.common;

/**
 * Logcat output of the camera configuration.
 */
public final class LogUtil {
    /**
     * Always at debug level, with no DebugConfig check.
     */
    public static void log(String tag, String message) {
        Logger.debug(tag, message);
    }
}
