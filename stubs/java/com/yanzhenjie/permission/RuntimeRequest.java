/*
 * Stand-in for AndPermission's runtime permission request, written from this app's calls:
 * permission(String...), onGranted(Action), onDenied(Action) and start(). start() checks each
 * permission with ContextCompat.checkSelfPermission; when all are held, onGranted gets them at
 * once. Otherwise it asks for the missing ones with requestPermissions from a headless fragment
 * added to the activity (which must be a FragmentActivity, as every caller's AppCompatActivity
 * is), and the answer comes back to that fragment's onRequestPermissionsResult: onGranted with all
 * the permissions if every one was granted, onDenied with those refused otherwise. The fragment
 * then removes itself.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RuntimeRequest {

    private static final String FRAGMENT_TAG = "com.yanzhenjie.permission.RuntimeRequest";
    private static final int REQUEST_CODE = 1;

    private Activity mActivity;
    private String[] mPermissions = new String[0];
    private Action<List<String>> mGranted;
    private Action<List<String>> mDenied;

    RuntimeRequest(Activity activity) {
        mActivity = activity;
    }

    public RuntimeRequest permission(String... permissions) {
        mPermissions = permissions;
        return this;
    }

    public RuntimeRequest onGranted(Action<List<String>> granted) {
        mGranted = granted;
        return this;
    }

    public RuntimeRequest onDenied(Action<List<String>> denied) {
        mDenied = denied;
        return this;
    }

    public void start() {
        List<String> missing = new ArrayList<String>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            mGranted.onAction(Arrays.asList(mPermissions));
            return;
        }
        ResultFragment fragment = new ResultFragment();
        fragment.mRequest = this;
        fragment.mAsked = missing.toArray(new String[missing.size()]);
        ((FragmentActivity) mActivity).getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitNowAllowingStateLoss();
        fragment.requestPermissions(fragment.mAsked, REQUEST_CODE);
    }

    private void deliver(String[] asked, int[] grantResults) {
        List<String> denied = new ArrayList<String>();
        // A request the user cancelled comes back with no results: everything asked counts as
        // refused.
        for (int i = 0; i < asked.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(asked[i]);
            }
        }
        if (denied.isEmpty()) {
            mGranted.onAction(Arrays.asList(mPermissions));
        } else {
            mDenied.onAction(denied);
        }
    }

    /**
     * Headless fragment that receives the answer to the permission request.
     */
    public static class ResultFragment extends Fragment {

        private RuntimeRequest mRequest;
        private String[] mAsked;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || mRequest == null) {
                return;
            }
            RuntimeRequest request = mRequest;
            mRequest = null;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            request.deliver(mAsked, grantResults);
        }
    }
}
