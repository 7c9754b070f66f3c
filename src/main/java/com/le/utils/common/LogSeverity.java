package com.le.utils.common;

/**
 * Severity of a line handed on to the LogCallback.
 */
public enum LogSeverity {
    /**
     * DEBUG has no LogLevel of the same name, so LeLogUtils.log never passes it on.
     */
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
