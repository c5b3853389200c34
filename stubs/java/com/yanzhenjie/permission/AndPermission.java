/*
 * Stand-in for AndPermission's AndPermission, written from this app's calls:
 * AndPermission.with(activity).runtime().permission(...).onGranted(...).onDenied(...).start(),
 * always from an AppCompatActivity (LinkActivity, SearchDeviceActivity). with() keeps the activity,
 * runtime() starts a RuntimeRequest for it.
 */
package com.yanzhenjie.permission;

import android.app.Activity;

public class AndPermission {

    private Activity mActivity;

    private AndPermission(Activity activity) {
        mActivity = activity;
    }

    public static AndPermission with(Activity activity) {
        return new AndPermission(activity);
    }

    public RuntimeRequest runtime() {
        return new RuntimeRequest(mActivity);
    }
}
