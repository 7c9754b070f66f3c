/*
 * Passes log lines and events to the app's LogCallback when one is set; with none set, both calls
 * drop their input.
 */
package com.le.utils.common;

/**
 * Hands the streaming library's log lines and events to the LogCallback that the app set.
 */
public final class LeLogUtils {
    private static volatile LogCallback callback;

    public static void setLogCallback(LogCallback logCallback) {
        callback = logCallback;
    }

    public static String format(String tag, String message) {
        return "[" + tag + "] " + message;
    }

    public static void log(LogLevel level, String message) {
        // Reads the volatile field once, so a concurrent setLogCallback(null) cannot clear it
        // between the null check and the call.
        LogCallback target = callback;
        if (target != null) {
            // The mapping goes by name, and INFO, WARNING and ERROR all exist in LogSeverity, so
            // valueOf succeeds; DEBUG is never produced here.
            target.onLog(LogSeverity.valueOf(level.name()), message);
        }
    }

    public static void report(String event, String message) {
        LogCallback target = callback;
        if (target != null) {
            target.onEvent(event, message);
        }
    }
}
