/*
 * Thin wrappers over Android Log: debug messages with a given or fixed tag, and errors with their
 * stack trace.
 */
package com.cymevex.qhkh.supportlib.util;

import android.util.Log;

public class GJLogger {

    private static final String TAG = "GJLogger";

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(Throwable e) {
        Log.e(TAG, e.getMessage(), e);
    }
}
