package com.le.utils.common;

/**
 * Receives the streaming library's log lines and its named events (such as "heartbeat").
 */
public interface LogCallback {
    /**
     * Runs on whichever thread logged, and only while a callback is set.
     */
    void onLog(LogSeverity severity, String message);

    void onEvent(String event, String message);
}
