/*
 * Prefixes each message with the calling thread's name and id when isDeveloper is set, then routes
 * it to logcat, the shared LogFileManager, or both. File writes happen only after init has set
 * initialized. init builds logDirPath from SystemUtils.getPackageName, so SystemUtils.setContext
 * should run before it. When isDeveloper is false, w, i, d, v and logStackTrace return at once,
 * while e still logs.
 */
package com.letv.recorder.util;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

/**
 * Static logging facade. Each call goes to logcat, to the log file manager, or to both, as chosen
 * by LogLevel.
 */
public class LeLog {
    /**
     * Also decides whether getPrefix adds the thread tag.
     */
    public static boolean isDeveloper = true;

    static String logDirPath = "/Android/data/com.letv.recorder/push_stream";

    /**
     * LogFileManager.writeLog drops every file write while this is false.
     */
    static boolean initialized = false;

    public static String getPrefix() {
        if (isDeveloper) {
            return "[" + Thread.currentThread().getName() + "-" + Thread.currentThread().getId() + "]";
        } else {
            return "";
        }
    }

    /**
     * The path stays relative to the root chosen by LogFileManager.getLogRootDir; the package name
     * is empty until SystemUtils.setContext has run.
     */
    public static void init(Context context) {
        initialized = true;
        logDirPath = "/Android/data/" + SystemUtils.getPackageName() + "/push_stream";
    }


    public static String getPath() {
        return fileManager.getPath();
    }

    /**
     * While true, file writes are discarded; logcat output continues.
     */
    public static void setBanWrite(boolean b) {
        fileManager.setBanWrite(b);
    }

    public static void release() {
        initialized = false;
    }

    private static String prefix = "";

    public static long stepStartTime;


    /**
     * All levels share this manager and its single worker thread, so file lines keep call order.
     */
    private static LogFileManager fileManager = new LogFileManager();

    private static String url;

    public static void setUrl(String url2) {
        url = url2;
    }

    public static String getUrl() {
        return url;
    }

    /**
     * Returns an empty string for null, and also when any throwable in the cause chain is an
     * UnknownHostException, so a failed host lookup logs only the message. Otherwise it returns
     * the full printed stack trace.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        Throwable t = tr;
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, false);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static void e(LogLevel mode, String tag, String message, Throwable e) {
        e(mode, tag, message + "\n" + getStackTraceString(e));
    }

    public static void e(LogLevel mode, String tag, String message) {
        // Error messages get both the static prefix and the thread prefix, and unlike the other
        // levels they are not gated by isDeveloper.
        message = prefix + getPrefix() + message;

        switch (mode) {
            case KLogConsoleOnly:
                // Logcat gets <br> turned into real line breaks, while the file copy keeps <br>
                // for the HTML log.
                android.util.Log.e(tag, message.replaceAll("<br>", "\n"));
                break;
            case KLogConsoleFile:
                android.util.Log.e(tag, message.replaceAll("<br>", "\n"));
                fileManager.logError(tag, message);
                break;
            case KLogFileOnly:
                fileManager.logError(tag, message);
                break;
        }
    }

    // warn
    public static void w(String message) {
        w("push_stream", message);
    }

    /**
     * Warnings with an explicit tag go to both logcat and file.
     */
    public static void w(String tag, String message) {
        w(LogLevel.KLogConsoleFile, tag, message);
    }

    public static void w(LogLevel mode, String tag, String message) {
        if (!isDeveloper) {
            return;
        }

        message = getPrefix() + message;

        switch (mode) {
            case KLogConsoleOnly:
                android.util.Log.w(tag, message);
                break;
            case KLogConsoleFile:
                android.util.Log.w(tag, message);
                fileManager.logWarn(tag, message);
                break;
            case KLogFileOnly:
                fileManager.logWarn(tag, message);
                break;
        }
    }

    // info
    public static void i(LogLevel mode, String tag, String message) {
        if (!isDeveloper) {
            return;
        }

        message = getPrefix() + message;
        switch (mode) {
            case KLogConsoleOnly:
                android.util.Log.i(tag, message);
                break;
            case KLogConsoleFile:
                android.util.Log.i(tag, message);
                fileManager.logInfo(tag, message);
                break;
            case KLogFileOnly:
                fileManager.logInfo(tag, message);
                break;
        }
    }

    // Debug
    public static void d(String tag, String message) {
        // Debug with a tag goes to logcat only, unlike d(message), which also writes the file.
        d(LogLevel.KLogConsoleOnly, tag, message);
    }

    public static void d(LogLevel mode, String tag, String message) {
        if (!isDeveloper) {
            return;
        }

        message = getPrefix() + message;
        switch (mode) {
            case KLogConsoleOnly:
                // Debug output uses the info priority in logcat and logInfo in the file, so it
                // looks the same as i.
                android.util.Log.i(tag, message);
                break;
            case KLogConsoleFile:
                android.util.Log.i(tag, message);
                fileManager.logInfo(tag, message);
                break;
            case KLogFileOnly:
                fileManager.logInfo(tag, message);
                break;
        }
    }

    public static void d(String message) {
        d(LogLevel.KLogConsoleFile, "push_stream", message);
    }


    // Error
    public static void e(String message, Throwable e) {
        // A null throwable skips the stack-trace overload, which would otherwise append a trailing
        // newline to the message.
        if (e == null) {
            e(LogLevel.KLogConsoleFile, "push_stream", message);
        } else {
            e(LogLevel.KLogConsoleFile, "push_stream", message, e);
        }
    }

    // verbose
    public static void v(LogLevel mode, String tag, String message) {
        if (!isDeveloper) {
            return;
        }

        message = getPrefix() + message;
        switch (mode) {
            case KLogConsoleOnly:
                android.util.Log.v(tag, message);
                break;
            case KLogConsoleFile:
                android.util.Log.v(tag, message);
                fileManager.logDebug(tag, message);
                break;
            case KLogFileOnly:
                fileManager.logDebug(tag, message);
                break;
        }
    }

    public static void logStackTrace(LogLevel mode, String tag, String message) {
        if (!isDeveloper) {
            return;
        }

        // Builds one multi-line message from the calling thread's current frames and logs it at
        // verbose level through v.
        StringBuilder sb = new StringBuilder((getPrefix() + message) + " stacktrace:\n");
        for (StackTraceElement ste : Thread.currentThread().getStackTrace()) {
            sb.append("    " + ste + "\n");
        }
        LeLog.v(mode, tag, sb.toString());
    }

    public static void freeLogFiles() {
        // Delegates to trimLogs, which deletes only when the log directory exceeds 8 MB.
        fileManager.trimLogs();
    }

}
