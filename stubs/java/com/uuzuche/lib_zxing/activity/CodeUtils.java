/*
 * Stand-in for lib_zxing's CodeUtils, written from this app's calls: ScanActivity implements
 * CodeUtils.AnalyzeCallback for CaptureFragment and returns the outcome under RESULT_TYPE
 * (RESULT_SUCCESS or RESULT_FAILED) and RESULT_STRING, which SearchDeviceActivity and LinkActivity
 * read back as "result_type" 1 or 2 and "result_string".
 */
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;

public class CodeUtils {

    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_STRING = "result_string";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;

    public interface AnalyzeCallback {

        /**
         * A code was read: result is its text. No picture is made (mBitmap is null): ScanActivity
         * does not read one.
         */
        void onAnalyzeSuccess(Bitmap mBitmap, String result);

        /**
         * No code can be read, because the camera could not be opened.
         */
        void onAnalyzeFailed();
    }
}
