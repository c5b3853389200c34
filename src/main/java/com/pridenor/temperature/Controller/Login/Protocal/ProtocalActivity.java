/*
 * Shows the user agreement, an HTML page bundled in the app's assets, in a WebView under a
 * navigation bar titled 用户协议 with a back area. onCreate registers the screen with the application
 * object, builds the bar inside reserveRel, and then loads the page. Tapping the back area reaches
 * onClick, which calls quit to hand the screen to the application object's removeSingleActivity.
 * No server data is loaded.
 */
package com.pridenor.temperature.Controller.Login.Protocal;

import android.content.Context;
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

/**
 * Acts as its own click listener so the navigation bar's back area can be wired straight to this
 * activity.
 */
public class ProtocalActivity extends BaseActivity implements View.OnClickListener {

        /*****************************************************************************
         **                         application                                     **
         *****************************************************************************/
        private IApplication iApplication;

        /*****************************************************************************
         **                         本地UI对象                                     **
         *****************************************************************************/
        private RelativeLayout reverseRel;
        /**
         * Bar title label; it stays null when layoutMFNavLayout gets any layout but the normal
         * one.
         */
        private TextView titletv;

        private RelativeLayout backRel;

        /**
         * Assigned in initAllViews and fed a local asset page, never a network address.
         */
        private WebView webView;

        /*****************************************************************************
         **                         生命周期                                         **
         *****************************************************************************/

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // protocal_layout must be set before any lookup, as it provides reserveRel and
                // webView.
                setContentView(R.layout.protocal_layout);

                // Comes first so iApplication exists before a back tap can reach quit.
                gConfiguration();

                // The empty argument is ignored; setNav hands the bar the fixed title 用户协议.
                setNav("");

                initAllViews();

                refreshData();

        }

        /**
         * Like the other lifecycle overrides here, this only forwards to BaseActivity, as the
         * screen owns nothing that needs releasing.
         */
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

        /*****************************************************************************
         **                         基本操作                                         **
         *****************************************************************************/

        private void gConfiguration() {
                iApplication = (IApplication) getApplication();
                // Adds this screen to the application object's tracked screens, which quit later
                // asks to drop it.
                iApplication.addActivity(ProtocalActivity.this);
        }

        /*****************************************************************************
         **                               导航                                       **
         *****************************************************************************/
        private void setNav(String title) {
                // Stored so layoutMFNavLayout can insert the bar into it and look up the bar's
                // children there.
                reverseRel = (RelativeLayout) findViewById(R.id.reserveRel);

                MFNavLayout mfNavLayout = new MFNavLayout();
                // The normal bar has a back area, a title and a right side; MF_NAV_RIGHT_NONE
                // below requests an empty right side.
                mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);

                MFNavRight mfNavRight = new MFNavRight();
                mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);

                layoutMFNav(mfNavLayout.getMfNavLayout(), mfNavRight.getMfNavRight(), "用户协议");
        }

        private void layoutMFNav(@MFNavLayout.MFNavLayoutDef int layout, @MFNavRight.MFNavRightDef int right, String title) {
                layoutMFNavLayout(layout, right, title);
        }

        private void layoutMFNavLayout(@MFNavLayout.MFNavLayoutDef int layout, @MFNavRight.MFNavRightDef int right, String title) {
                // Any layout other than MF_NAV_NORMAL_LAYOUT falls through, adding no bar and
                // leaving backRel and titletv null.
                switch (layout) {
                        /**
                         * 普通抽屉 ：backImgaeView+title+right
                         */
                        case MFNavLayout.MF_NAV_NORMAL_LAYOUT: {
                                LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // With a null parent the inflated root ignores its XML layout
                                // attributes, and addView gives it the container's defaults
                                // instead.
                                View mfNavNormalView = inflater.inflate(R.layout.mf_nav_normal_layout, null);

                                reverseRel.addView(mfNavNormalView);

                                // Looking inside reverseRel finds the back area of the bar just
                                // added; mf_nav_normal_layout must define backRel and titletv.
                                backRel = (RelativeLayout) reverseRel.findViewById(R.id.backRel);
                                backRel.setVisibility(View.VISIBLE);
                                backRel.setClickable(true);
                                // A tap here goes to onClick, which runs quit.
                                backRel.setOnClickListener(this);

                                titletv = (TextView) reverseRel.findViewById(R.id.titletv);
                                titletv.setText(title);

                                /* 布局右侧 */
                                layoutMFNavRight(right);
                                break;
                        }
                }
        }

        private void layoutMFNavRight(int right) {

        }

        @Override
        public void onClick(View v) {
                int id = v.getId();
                // Only the back area has a branch; any other view with this listener reaches
                // default and is ignored.
                switch (id) {
                        case R.id.backRel: {
                                quit();
                                break;
                        }
                        default:
                                break;
                }
        }

        /*****************************************************************************
         **                         初始化视图控件     界面布局                               **
         *****************************************************************************/
        private void initAllViews() {
                webView = (WebView) findViewById(R.id.webView);
                webView.loadUrl("file:///android_asset/Protocal.html");
        }


        /*****************************************************************************
         **                         数据                                            **
         *****************************************************************************/
        private void refreshData() {
                loadData();
        }


        /*****************************************************************************
         **                          请求服务器数据                                      **
         *****************************************************************************/
        private void loadData() {
        }

        /*****************************************************************************
         **                               点击事件                                    **
         *****************************************************************************/
        private void quit() {
                /* 将本界面从空间中移除 */
                iApplication.removeSingleActivity(this);

                // Reports a cancelled result to any caller waiting for one; quit never calls
                // finish, leaving the screen's removal to the application object.
                setResult(RESULT_CANCELED);
                iApplication.removeSingleActivity(ProtocalActivity.this);
        }

}
