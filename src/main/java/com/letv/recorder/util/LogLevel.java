package com.letv.recorder.util;

/**
 * Where a LeLog line goes: logcat only, logcat and the log file, or the log file only.
 */
public enum LogLevel {
    KLogConsoleOnly,
    KLogConsoleFile,
    KLogFileOnly
}
