/*
 * Forwards debug, info and warning lines to Logger, so they reach logcat without any DebugConfig
 * check, unlike DebugLog.
 */
package com.le.utils.common;

/**
 * Logcat output of the encoder output threads.
 */
public final class AppLog {
    public static void debug(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void info(String tag, String message) {
        Logger.info(tag, message);
    }

    public static void warn(String tag, String message) {
        Logger.warn(tag, message);
    }
}
