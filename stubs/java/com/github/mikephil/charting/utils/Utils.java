/*
 * Stand-in for MPAndroidChart's Utils, written from this app's calls: SearchDeviceActivity picks
 * the data set's fill colour by Utils.getSDKInt(), the API level the app runs on.
 */
package com.github.mikephil.charting.utils;

import android.os.Build;

public class Utils {

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
