/*
 * Stand-in for AndPermission's runtime permission request, written from this app's calls:
 * permission(String), onGranted(Action), onDenied(Action) and start(); every call asks for one
 * permission and sets both actions. start() checks it with ContextCompat.checkSelfPermission; when
 * it is held, onGranted gets it at once. Otherwise it asks for it with requestPermissions from a
 * headless fragment added to the activity (which must be a FragmentActivity, as every caller's
 * AppCompatActivity is), and the answer comes back to that fragment's onRequestPermissionsResult:
 * onGranted if it was granted, onDenied if it was refused (or the request cancelled). The fragment
 * then removes itself.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.List;

public class RuntimeRequest {

    private Activity mActivity;
    private String mPermission;
    private Action<List<String>> mGranted;
    private Action<List<String>> mDenied;

    RuntimeRequest(Activity activity) {
        mActivity = activity;
    }

    public RuntimeRequest permission(String permission) {
        mPermission = permission;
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
        if (ContextCompat.checkSelfPermission(mActivity, mPermission) == PackageManager.PERMISSION_GRANTED) {
            mGranted.onAction(Collections.singletonList(mPermission));
            return;
        }
        ResultFragment fragment = new ResultFragment();
        fragment.mRequest = this;
        ((FragmentActivity) mActivity).getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, null)
                .commitNowAllowingStateLoss();
        fragment.requestPermissions(new String[]{mPermission}, 1);
    }

    /**
     * Headless fragment that receives the answer to the permission request.
     */
    public static class ResultFragment extends Fragment {

        private RuntimeRequest mRequest;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // A cancelled request comes back with no results.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mRequest.mGranted.onAction(Collections.singletonList(mRequest.mPermission));
            } else {
                mRequest.mDenied.onAction(Collections.singletonList(mRequest.mPermission));
            }
        }
    }
}
