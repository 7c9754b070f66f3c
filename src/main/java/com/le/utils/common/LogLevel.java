package com.le.utils.common;

/**
 * Level of a line handed to LeLogUtils.log.
 */
public enum LogLevel {
    /**
     * The names must match LogSeverity constants, since LeLogUtils.log converts by name.
     */
    INFO,
    WARNING,
    ERROR
}
