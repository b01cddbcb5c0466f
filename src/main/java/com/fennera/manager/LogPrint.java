/*
 * Thin wrappers over android.util.Log that write debug and error lines under the SDK's tag or
 * under a tag the caller gives.
 */
package com.fennera.manager;

import android.util.Log;

/**
 * The SDK's log output, under one tag unless a tag is given.
 */
public class LogPrint {
    private static final String TAG = "FenneraSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg, Exception e) {
        Log.e(TAG, msg, e);
    }
}
