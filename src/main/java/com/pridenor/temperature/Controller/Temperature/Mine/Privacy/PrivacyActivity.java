/*
 * Shows the privacy statement screen. onCreate registers the activity with the application object,
 * builds a navigation bar inside the reserved container, and loads a bundled HTML page into a
 * WebView. The nav bar is inflated from its own layout and attached at runtime. Its back area
 * sends taps to onClick, which calls quit to report a cancelled result and have the application
 * object remove this activity.
 */
package com.pridenor.temperature.Controller.Temperature.Mine.Privacy;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavLayout;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavRight;
import com.pridenor.temperature.R;

public class PrivacyActivity extends BaseActivity implements View.OnClickListener{

    /************************************************
     * 生命周期
     ***********************************************/
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_layout);
        // Must run before the back button can be tapped, because quit relies on iApplication being
        // set here.
        gConfiguration();
        // Runs after setContentView so that reserveRel can be found in privacy_layout.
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
    }

    /************************************************
     * UI
     ***********************************************/
    //nav
    private RelativeLayout reverseRel;
    private RelativeLayout backRel;
    private TextView titletv;
    //组件
    private WebView webView;

    /************************************************
     * data
     ***********************************************/
    private IApplication iApplication;
    /************************************************
     * 私有方法
     ***********************************************/
    //全局配置
    private void gConfiguration(){
        iApplication = (IApplication)getApplication();
        iApplication.addActivity(this);
    }
    //导航栏
    private void setNav(String title){
        // Empty container in privacy_layout; the navigation bar view is added into it below.
        reverseRel = (RelativeLayout)this.findViewById(R.id.reserveRel);
        MFNavLayout mfNavLayout = new MFNavLayout();
        mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);
        MFNavRight mfNavRight = new MFNavRight();
        mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);
        layoutMFNav(mfNavLayout.getMfNavLayout(),mfNavRight.getMfNavRight(),"隐私声明");
    }
    private void layoutMFNav(int mfNavLayout,int mfNavRight,String title){
        layoutMFNavLayout(mfNavLayout,mfNavRight,title);
    }
    private void layoutMFNavLayout(int mfNavLayout,int mfNavRight,String title){
        // Only the normal layout is built; any other value leaves the container empty and the
        // back/title views unset.
        if(mfNavLayout== MFNavLayout.MF_NAV_NORMAL_LAYOUT){
            LayoutInflater factory = (LayoutInflater)getApplicationContext().getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the root's layout_* attributes from XML are not
            // applied; addView then gives it default params.
            @SuppressLint("InflateParams") View mfNavLayout_normal = factory.inflate(R.layout.mf_nav_normal_layout,null);
            reverseRel.addView(mfNavLayout_normal);
            // Looked up through reverseRel so the ids resolve inside the freshly added nav view.
            backRel = (RelativeLayout)reverseRel.findViewById(R.id.backRel);
            backRel.setVisibility(View.VISIBLE);
            backRel.setClickable(true);
            backRel.setOnClickListener(this);
            titletv = (TextView)reverseRel.findViewById(R.id.titletv);
            titletv.setText(title);
            layoutMFNavRight(mfNavRight);
        }
    }
    private void layoutMFNavRight(int mfNavRight){

    }
    //onclick
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.backRel:
                quit();
                break;
            default:
                break;
        }
    }
    //组件
    private void initAllViews(){
        webView = (WebView)findViewById(R.id.webView);
        // 访问路径
        webView.loadUrl("file:///android_asset/Privacy.html");
    }
    //requestData
    private void refreshData() {
        loadData();
    }

    private void loadData(){

    }
    //返回
    private void quit() {
        // The caller sees RESULT_CANCELED; closing the screen is left to the application's
        // removeSingleActivity.
        setResult(RESULT_CANCELED);
        iApplication.removeSingleActivity(this);
    }
}
