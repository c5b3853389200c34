/*
 * Hosts a two-page ViewPager with a bottom radio bar and a top nav bar whose title follows the
 * current page. onCreate sets the layout, registers the activity with the application, builds the
 * nav bar into its container, then wires up the pager and radio buttons. A finished swipe reaches
 * onPageScrollStateChanged, which checks the matching button. A button tap reaches
 * onCheckedChanged, which moves the pager. Each path empties the nav container and inflates a
 * fresh bar with that page's title. Checking a button from the pager callback also fires
 * onCheckedChanged when that button was not already checked, so the bar can be rebuilt twice.
 */
package com.pridenor.temperature.Controller.Temperature;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavLayout;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavRight;
import com.pridenor.temperature.R;

public class TemperatureActivity extends BaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener{

    /**
     * 变量声明
     */
    private RelativeLayout reverseRel, backRel;
    private TextView titletv;
    private IApplication iApplication;
    private LinearLayout bottomNavigationC;
    private ViewPager viewPager;
    private RadioGroup radioGroup;
    private RadioButton rbMonitor, rbMine;
    private TemperaturePagerAdapter temperaturePagerAdapter;

    /**
     * 重载基方法方法区
     * @param savedInstanceState 参数
     */

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // setContentView must come first, because setNav and initAllViews look up views in this
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temperature_layout);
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
    }

    /**
     * 普通方法编写区
     */


    private void gConfiguration() {
        iApplication = (IApplication) getApplication();
        iApplication.addActivity(this);
    }

    private void setNav(String title) {
        // reverseRel is the container the nav bar is inflated into; the page and button callbacks
        // empty it before each rebuild.
        reverseRel = (RelativeLayout) findViewById(R.id.reserveRel);
        MFNavLayout mfNavLayout = new MFNavLayout();
        mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);
        MFNavRight mfNavRight = new MFNavRight();
        mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);
        // layoutMFNavLayout handles only the normal layout mode; any other left mode leaves the
        // container empty.
        layoutMFNav(mfNavLayout.getMfNavLayout(), mfNavRight.getMfNavRight(), title);
    }

    private void layoutMFNav(int nav_left_model, int navRightModel, String title) {
        layoutMFNavLayout(nav_left_model, navRightModel, title);
    }

    private void layoutMFNavLayout(int nav_left_model, int navRightModel, String title) {
        if (nav_left_model == MFNavLayout.MF_NAV_NORMAL_LAYOUT) {
            LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent and added afterwards, so the bar's root layout attributes
            // are not applied and it gets the container's default layout params.
            View view = layoutInflater.inflate(R.layout.mf_nav_normal_layout, null);
            reverseRel.addView(view);
            backRel = (RelativeLayout) reverseRel.findViewById(R.id.backRel);
            // The back area is hidden and made unclickable; INVISIBLE still keeps its space, so
            // the title does not shift.
            backRel.setVisibility(View.INVISIBLE);
            backRel.setClickable(false);
            // Searched through reverseRel, which holds one bar at a time because every caller that
            // rebuilds it clears it first.
            titletv = (TextView) reverseRel.findViewById(R.id.titletv);
            titletv.setText(title);
            layoutMFNavRight(navRightModel);
        }
    }

    private void layoutMFNavRight(int navRightModel) {}

    private void initAllViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        temperaturePagerAdapter = new TemperaturePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(temperaturePagerAdapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(0);
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View bnView = layoutInflater.inflate(R.layout.temperature_bn_layout, null);
        radioGroup = (RadioGroup) bnView.findViewById(R.id.radioGroup);
        // The listener is set before rbMonitor is checked. If that button was not already checked
        // in the layout, the check fires onCheckedChanged, which uses viewPager, so the pager has
        // to be set up above.
        radioGroup.setOnCheckedChangeListener(this);
        rbMonitor = (RadioButton) bnView.findViewById(R.id.rbMonitor);
        rbMonitor.setChecked(true);
        rbMine = (RadioButton) bnView.findViewById(R.id.rbMine);
        bottomNavigationC = (LinearLayout) findViewById(R.id.bottomNavigationC);
        // The bottom bar is inflated without a parent and only attached here.
        bottomNavigationC.addView(bnView);

        Drawable dwMonitor = getResources().getDrawable(R.drawable.rb_monitor);
        // setCompoundDrawables draws with the bounds given, so each icon is fixed at 50 by 50
        // pixels; a drawable without bounds would not show.
        dwMonitor.setBounds(0, 0, 50, 50);
        rbMonitor.setCompoundDrawables(null, dwMonitor, null, null);
        Drawable dwMine = getResources().getDrawable(R.drawable.rb_mine);
        dwMine.setBounds(0, 0, 50, 50);
        rbMine.setCompoundDrawables(null, dwMine, null, null);



    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acting only on idle waits until a swipe has settled, so the button and title change once
        // per page change rather than during the drag.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            MFNavLayout mfNavLayout = new MFNavLayout();
            MFNavRight mfNavRight = new MFNavRight();
            // For example, after a swipe to page 1 this checks rbMine and rebuilds the bar with
            // that page's title.
            int current = viewPager.getCurrentItem();

            switch (current) {
                case 0: {
                    rbMonitor.setChecked(true);
                    // Clearing first keeps a single bar, since layoutMFNavLayout adds a new view
                    // on every call.
                    reverseRel.removeAllViews();
                    mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);
                    mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);
                    layoutMFNav(mfNavLayout.getMfNavLayout(), mfNavRight.getMfNavRight(), "");
                    break;
                }
                case 1: {
                    rbMine.setChecked(true);
                    reverseRel.removeAllViews();
                    mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);
                    mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);
                    layoutMFNav(mfNavLayout.getMfNavLayout(), mfNavRight.getMfNavRight(), "我的");
                    break;
                }
                case 2: {
                    // Position 2 gets the same button and title as position 1.
                    rbMine.setChecked(true);
                    reverseRel.removeAllViews();
                    mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);
                    mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);
                    layoutMFNav(mfNavLayout.getMfNavLayout(), mfNavRight.getMfNavRight(), "我的");
                    break;
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        MFNavLayout mfNavLayout = new MFNavLayout();
        MFNavRight mfNavRight = new MFNavRight();

        // Same rebuild as the page callback, keyed by button id: rbMonitor selects page 0 and
        // rbMine selects page 1.
        switch (checkedId) {
            case R.id.rbMonitor: {
                viewPager.setCurrentItem(0);
                reverseRel.removeAllViews();
                mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);
                mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);
                layoutMFNav(mfNavLayout.getMfNavLayout(), mfNavRight.getMfNavRight(), "");
                break;
            }
            case R.id.rbMine: {
                viewPager.setCurrentItem(1);
                reverseRel.removeAllViews();
                mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);
                mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);
                layoutMFNav(mfNavLayout.getMfNavLayout(), mfNavRight.getMfNavRight(), "我的");
                break;
            }
        }
    }

    private void refreshData() {
        loadData();
    }

    private void loadData() {}

}
