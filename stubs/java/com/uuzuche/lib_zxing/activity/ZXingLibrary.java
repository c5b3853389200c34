/*
 * Stand-in for lib_zxing's ZXingLibrary, written from this app's calls: IApplication.onCreate calls
 * ZXingLibrary.initDisplayOpinion(this). It keeps the screen size in pixels, which CaptureFragment
 * uses to pick the camera preview size nearest the screen's.
 */
package com.uuzuche.lib_zxing.activity;

import android.content.Context;
import android.util.DisplayMetrics;

public class ZXingLibrary {

    static int screenWidth;
    static int screenHeight;

    public static void initDisplayOpinion(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }
}
