package com.melnovio.cherosdk.tool;

import android.util.Log;

/**
 * SDK log lines, written through android.util.Log under one tag. Nothing is written until
 * startLog has run; ChSdkManager calls it once, when its instance is created.
 */
public class CrLog {
    private static final String TAG = "CrSdk";
    private static boolean isLogStarted = false;

    public static void startLog() {
        isLogStarted = true;
        Log.i(TAG, "log start at " + System.currentTimeMillis());
    }

    public static void i(String log) {
        if (isLogStarted) {
            Log.i(TAG, log);
        }
    }

    public static void d(String log) {
        if (isLogStarted) {
            Log.d(TAG, log);
        }
    }

    public static void e(String log) {
        if (isLogStarted) {
            Log.e(TAG, log);
        }
    }

    public static void e(Throwable throwable) {
        if (isLogStarted) {
            Log.e(TAG, String.valueOf(throwable), throwable);
        }
    }
}
