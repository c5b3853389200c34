/*
 * Stand-in for lib_zxing's ZXingLibrary, written from this app's calls: IApplication.onCreate calls
 * ZXingLibrary.initDisplayOpinion(this). CaptureFragment uses the camera's own preview size, so
 * there is nothing of the display to keep.
 */
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {

    public static void initDisplayOpinion(Context context) {
    }
}
