/*
 * Logs through one process-wide flag that is off by default, so d, w and e write nothing until
 * setDebugEnabled(true) is called.
 */
package com.callalin.platform.store.billing;

import android.util.Log;

/**
 * Writes to the Android log only while debug logging is enabled.
 */
public class Logger {
    /**
     * Volatile so that a change made on one thread is seen by logging calls on other threads, such
     * as the stamp request executor.
     */
    private static volatile boolean debugEnabled = false;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void d(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (debugEnabled) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (debugEnabled) {
            Log.e(tag, message);
        }
    }
}
