/*
 * Hosts a barcode/QR capture fragment and returns what it decodes to the activity that started
 * this screen, then closes. onCreate runs a fixed order. gConfiguration builds the shared objects
 * and registers the activity with the application. setNav inflates the top bar into reserveRel.
 * initAllViews puts the capture fragment in fl_my_container. Both decode callbacks pack a result
 * bundle and finish. Tapping back unregisters the activity and returns RESULT_CANCELED instead.
 */
package com.pridenor.temperature.Controller.Link.Scan;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavLayout;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavRight;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.CustomProgressDialog.CustomProgressDialog;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

public class ScanActivity extends BaseActivity implements View.OnClickListener {

    private IApplication iApplication;
    private BSAccessHandler iBSAccessHandler;
    private DBUtils iDBUtils;
    private ISerializable iSerializable;
    private View mfNavTop;
    private RelativeLayout backRel;
    private RelativeLayout reverseRel;
    private ImageView backImageView;
    private TextView titletv;
    private RelativeLayout rightRel;
    private CustomProgressDialog m_pDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // gConfiguration must run before the later steps, because it creates the handler,
        // application reference and progress dialog that the other methods use.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_layout);
        gConfiguration();
        setNav("");
        initAllViews();
        refreshData();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null drops every pending callback and message on the handler, so none runs after
        // this activity is destroyed.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    private void gConfiguration() {
        iApplication = ((IApplication) getApplication());
        // The activity is registered with the application here, and goBack later removes it with
        // removeSingleActivity.
        iApplication.addActivity(this);
        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        // Holds null when the starting intent carried no "iSerializable" extra.
        iSerializable = ((ISerializable) getIntent().getSerializableExtra("iSerializable"));
        // The dialog is created once here, so showHud and hideHud work only after gConfiguration
        // has run.
        m_pDialog = CustomProgressDialog.createDialog(this);
    }

    private void setNav(String navTitle) {
        // reserveRel must be looked up before layoutMFNavLayout, because that method adds the
        // inflated bar to it and searches it for every child view.
        reverseRel = (RelativeLayout) findViewById(R.id.reserveRel);
        MFNavLayout mfNavLayout = new MFNavLayout();
        mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);
        MFNavRight mfNavRight = new MFNavRight();
        mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);
        layoutMFNav(mfNavLayout.getMfNavLayout(), mfNavRight.getMfNavRight(), "");
    }

    private void layoutMFNav(int navLayout, int navRight, String navTitle) {
        layoutMFNavLayout(navLayout, navRight, navTitle);
    }

    private void layoutMFNavLayout(int navLayout, int navRight, String navTitle) {
        switch (navLayout) {//设置导航栏状态0，默认值
            case MFNavLayout.MF_NAV_NORMAL_LAYOUT:
                // The bar is inflated with no parent, so addView attaches it with the container's
                // default layout params.
                View mfnavLayout = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.mf_nav_normal_layout, null);
                reverseRel.addView(mfnavLayout);
                reverseRel.setVisibility(View.VISIBLE);

                backImageView = (ImageView) reverseRel.findViewById(R.id.backImageView);
                backImageView.setBackgroundResource(R.drawable.mfnav_back);

                mfNavTop = (View) reverseRel.findViewById(R.id.mfNavTop);
                ViewGroup.LayoutParams topParams = mfNavTop.getLayoutParams();
                // The spacer is sized to the system status bar height, so the bar's contents start
                // below the status bar.
                topParams.height = getStatusBarHeight(this);
                mfNavTop.setLayoutParams(topParams);

                backRel = (RelativeLayout) reverseRel.findViewById(R.id.backRel);
                backRel.setVisibility(View.VISIBLE);
                backRel.setClickable(true);
                backRel.setOnClickListener(this);

                titletv = (TextView) reverseRel.findViewById(R.id.titletv);
                titletv.setText(navTitle);

                rightRel = (RelativeLayout) reverseRel.findViewById(R.id.rightRel);
                // INVISIBLE keeps the right area's space in the layout, and setClickable(false)
                // stops it from taking taps.
                rightRel.setVisibility(View.INVISIBLE);
                rightRel.setClickable(false);

                layoutMFNavRight(navRight);
                break;
            default:
                break;
        }
    }

    private void initAllViews() {
        CaptureFragment captureFragment = new CaptureFragment();
        captureFragment.setAnalyzeCallback(analyzeCallback);
        // replace swaps out any fragment already in the container. commit is asynchronous, so the
        // fragment is attached after onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
    }

    private void refreshData() {
        loadData();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backRel) {
            goBack();
        }
    }

    /**
     * 扫描二维码结果回调
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS);
            bundle.putString(CodeUtils.RESULT_STRING, result);
            resultIntent.putExtras(bundle);
            // The failure callback also returns RESULT_OK, so the caller must read
            // CodeUtils.RESULT_TYPE to tell a decoded result from a failure.
            ScanActivity.this.setResult(RESULT_OK, resultIntent);
            ScanActivity.this.finish();
        }

        @Override
        public void onAnalyzeFailed() {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_FAILED);
            // On failure the result string is empty, so callers should check RESULT_TYPE rather
            // than the string.
            bundle.putString(CodeUtils.RESULT_STRING, "");
            resultIntent.putExtras(bundle);
            ScanActivity.this.setResult(RESULT_OK, resultIntent);
            ScanActivity.this.finish();
        }
    };

    private void showHud(String title) {
        m_pDialog.setTips(title);
        m_pDialog.show();
    }

    private void hideHud() {
        m_pDialog.dismiss();
    }

    private void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the system's "status_bar_height" dimension in the "android" package by name,
        // and getDimensionPixelSize converts it to whole pixels for this device.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    private void layoutMFNavRight(int navRight) {

    }

    private void loadData() {

    }

    private void goBack() {
        // Removing the activity from the application's list undoes the addActivity call in
        // gConfiguration before the screen closes.
        iApplication.removeSingleActivity(this);
        this.setResult(RESULT_CANCELED);
        finish();
    }

    private void gotoNext(Class<?> toClass, @Nullable ISerializable iSerializable) {
        Intent intent = new Intent(this, toClass);
        // The same "iSerializable" key that gConfiguration reads is used here, so the next screen
        // can read the object the same way.
        intent.putExtra("iSerializable", iSerializable);
        startActivity(intent);
    }
}
