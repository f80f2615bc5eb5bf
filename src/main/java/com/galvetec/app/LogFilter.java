/*
 * Routes SDK logging through three static methods that pass tag and message to the matching
 * android.util.Log level; only i checks the shared mutable flag I, so debug and error output
 * cannot be switched off.
 */
package com.galvetec.app;

import android.util.Log;

/**
 * Log output of the SDK. Every message goes to android.util.Log; I tells whether info messages
 * are written at all.
 */
public class LogFilter {

    /**
     * Info messages are written while this is true.
     */
    public static boolean I = true;

    public static void i(String tag, String msg) {
        if (I) {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
