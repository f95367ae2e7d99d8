/*
 * Sends error text and throwables to Android's log under one fixed tag; where a throwable is
 * passed, a null message is logged as the text "null".
 */
package com.oracle.android.util;

import android.util.Log;

/**
 * Writes the app's errors to Android's log.
 */
public class Logger {

    private static final String TAG = "oracle";

    public static void error(String message, Throwable e) {
        Log.e(TAG, String.valueOf(message), e);
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
