package com.le.utils.common;

import android.util.Log;

/**
 * Logcat output of the streaming library, written only while DebugConfig is enabled.
 */
public final class DebugLog {
    /**
     * Checked on every call, so a DebugConfig switch takes effect from the next line; nothing is
     * written while off.
     */
    public static void info(String tag, String message) {
        if (DebugConfig.isEnabled()) {
            Log.i(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if (DebugConfig.isEnabled()) {
            Log.w(tag, message);
        }
    }
}
