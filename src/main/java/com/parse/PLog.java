package com.parse;

import android.annotation.SuppressLint;
import android.util.Log;

public class PLog {

    /**
     * Log level at which no message is output. The other levels match {@link android.util.Log}.
     */
    public static final int LOG_LEVEL_NONE = Integer.MAX_VALUE;

    /**
     * Defaults to LOG_LEVEL_NONE, so nothing is written until setLogLevel lowers the threshold.
     */
    private static int logLevel = LOG_LEVEL_NONE;

    public static void d(String tag, String msg) {
        d(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        i(tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        v(tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(Log.VERBOSE, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    /**
     * Returns the lowest level that will be output to logcat. Any attempted log messages at a lower
     * level will be ignored.
     * @return The log level.
     */
    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * level is a plain int rather than a declared Log constant, which lint would otherwise flag.
     */
    @SuppressLint("WrongConstant")
    private static void log(int level, String tag, String message, Throwable t) {
        // Levels compare numerically as in android.util.Log. Setting Log.WARN lets WARN and ERROR
        // through and drops DEBUG. No standard level reaches Integer.MAX_VALUE.
        if (level >= logLevel) {
            if (t == null) {
                Log.println(level, tag, message);
            } else {
                // The stack trace follows the message on a new line, within the same logcat entry.
                Log.println(level, tag, message + '\n' + Log.getStackTraceString(t));
            }
        }
    }

    /**
     * Sets the lowest level that will be output to logcat. Any attempted log messages at a lower
     * level will be ignored.
     */
    public static void setLogLevel(int level) {
        PLog.logLevel = level;
    }
}
