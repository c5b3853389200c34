/*
 * Lets a user choose a password and confirm it, then sends it with the session token to the
 * register endpoint through a background service. Each keystroke in either field updates a flag,
 * and layoutResponse restyles the done button once both fields are non-empty. A tap on the button
 * compares the two entries before showing a progress dialog and starting the request. The service
 * gets a Messenger for this activity's handler, while the reply handled here comes through
 * SetPassBR, a receiver registered only between onResume and onPause. On success the token and
 * password go into the application object, a row is written to the UserInfo table, and
 * LinkActivity opens.
 */
package com.pridenor.temperature.Controller.Login.SetPassword;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Constants.Constants;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavLayout;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavRight;
import com.pridenor.temperature.Controller.Link.LinkActivity;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.CustomProgressDialog.CustomProgressDialog;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;
import com.pridenor.temperature.Utils.NetworkUtils.PostType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so both the done button and the backRel__ area can register this
 * activity as their listener.
 */
public class SetPasswrodActivity extends BaseActivity implements View.OnClickListener{

        /*****************************************************************************
         **                                application                              **
         *****************************************************************************/
        private IApplication iApplication;
        /**
         * Shared database helper from DBUtils.getSharedInstance; saveData writes the UserInfo row
         * through it.
         */
        private DBUtils iDBUtils;

        /*****************************************************************************
         **                                传入对象                                     **
         *****************************************************************************/
        private ISerializable iSerializable__;

        /*****************************************************************************
         **                                进度圈                                  **
         *****************************************************************************/
        private CustomProgressDialog m_pDialog;

        /*****************************************************************************
         **                                网络相关                                  **
         *****************************************************************************/

        private BSAccessHandler iBSAccessHandler;
        /**
         * A new instance is created and registered in each onResume and unregistered in onPause,
         * so replies are handled only while the screen is in front.
         */
        private SetPassBR setPassBR;

        /**
         * True only when both fields hold text; only layoutResponse sets it, and onClick reads it
         * to decide whether the done button acts.
         */
        private boolean isResponse;
        /**
         * Whether the password field is non-empty, kept current by that field's TextWatcher.
         */
        private boolean isPassword;
        /**
         * Same as isPassword, but for the confirmation field.
         */
        private boolean isVeriPassword;

        /*****************************************************************************
         **                                本地UI对象                                **
         *****************************************************************************/
        private RelativeLayout reverseRel;
        /**
         * Spacer at the top of the bar whose height is set to the status bar height.
         */
        private View mfNavTop;
        private ImageView backImageView;
        private TextView titletv;
        /**
         * The bar's own back area, hidden on this screen; backRel__ from set_password_layout is
         * the back control used here.
         */
        private RelativeLayout backRel;
        /**
         * Right-hand area of the bar, hidden and not clickable here.
         */
        private RelativeLayout rightRel;


        private TextView topTitletv;                   // 顶部标题
        private TextView slogantv;                   // 口号

        private EditText passwordet;                  // 密码输入框
        private EditText veriPasswordet;                     // 确认密码输入框
        /**
         * Done button; its background shows whether both fields are filled, and its clicks reach
         * onClick.
         */
        private Button doneb;

        /**
         * Back control from the page layout itself; a click on it goes to goBack.
         */
        private RelativeLayout backRel__;


        /*****************************************************************************
         **                                生命周期                                  **
         *****************************************************************************/

        @Override
        protected void onCreate(@Nullable Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Must come before any lookup, because set_password_layout holds reserveRel, the
                // two fields, doneb and backRel__.
                setContentView(R.layout.set_password_layout);

                // Runs first so iApplication, the handler, the dialog and the flags exist before
                // the views and listeners use them.
                gConfiguration();

                setNav("");

                // Attaches the TextWatchers and ends with layoutResponse, which gives the done
                // button its unselected look because both flags start false.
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

                // A fresh receiver each time, since onPause unregisters the previous one; a reply
                // broadcast sent while the screen is paused is not received here.
                setPassBR = new SetPassBR();
                IntentFilter intentFilter = new IntentFilter("service.register.broadcast");
                // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver, while
                // broadcasts from this app with the action service.register.broadcast still reach
                // it.
                ContextCompat.registerReceiver(this, setPassBR, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        @Override
        protected void onPause() {
                super.onPause();

                // Balances the registration in onResume; unregistering a receiver that is not
                // registered throws IllegalArgumentException, so the two calls must stay paired.
                unregisterReceiver(setPassBR);
        }

        @Override
        protected void onStop() {
                super.onStop();
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();

                // A null token removes every pending callback and message on the handler, so
                // nothing queued for it runs after this activity is destroyed.
                iBSAccessHandler.removeCallbacksAndMessages(null);
        }


        /*****************************************************************************
         **                         基本操作                                         **
         *****************************************************************************/
        private void gConfiguration() {
                iApplication = (IApplication) getApplication();
                iApplication.addActivity(SetPasswrodActivity.this);

                // Bound to the main looper, so messages the service sends through the Messenger
                // are handled on the UI thread.
                iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
                iDBUtils = DBUtils.getSharedInstance();

                // Object passed in by the previous screen under the key iSerializable; null if the
                // intent carried no such extra.
                iSerializable__ = (ISerializable) getIntent().getSerializableExtra("iSerializable");

                // One dialog is created here and reused by showHud and hideHud.
                m_pDialog = CustomProgressDialog.createDialog(this);

                // Both fields start empty, so the done button starts inactive.
                isPassword = false;
                isVeriPassword = false;
        }

        /*****************************************************************************
         **                               导航                                       **
         *****************************************************************************/
        private void setNav(String title) {
                reverseRel = (RelativeLayout) findViewById(R.id.reserveRel);

                MFNavLayout mfNavLayout = new MFNavLayout();
                mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);

                MFNavRight mfNavRight = new MFNavRight();
                mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);

                // Empty title, and the back and right areas are hidden below, so the bar adds
                // little more than the status-bar spacer on this screen.
                layoutMFNav(mfNavLayout.getMfNavLayout(), mfNavRight.getMfNavRight(), "");
        }

        private void layoutMFNav(@MFNavLayout.MFNavLayoutDef int layout, @MFNavRight.MFNavRightDef int right, String title) {
                layoutMFNavLayout(layout, right, title);
        }

        private void layoutMFNavLayout(@MFNavLayout.MFNavLayoutDef int layout, @MFNavRight.MFNavRightDef int right, String title) {
                switch (layout) {
                        /**
                         * 普通抽屉 ：backImgaeView+title+right
                         */
                        case MFNavLayout.MF_NAV_NORMAL_LAYOUT: {

                                LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                // Inflated without a parent, so its XML root layout attributes are
                                // ignored and addView supplies the container's defaults.
                                View mfNavNormalView = inflater.inflate(R.layout.mf_nav_normal_layout, null);

                                reverseRel.addView(mfNavNormalView);
                                reverseRel.setVisibility(View.VISIBLE);

                                backImageView = (ImageView) reverseRel.findViewById(R.id.backImageView);
                                backImageView.setBackgroundResource(R.drawable.mfnav_back);

                                /* 状态栏增高 */
                                mfNavTop = reverseRel.findViewById(R.id.mfNavTop);
                                ViewGroup.LayoutParams pl = mfNavTop.getLayoutParams();
                                // Example: a 24dp status_bar_height on a density 3.0 screen gives
                                // 72 px, so the bar's content starts 72 px down, below the system
                                // status bar.
                                pl.height = getStatusBarHeight(SetPasswrodActivity.this);
                                mfNavTop.setLayoutParams(pl);

                                backRel = (RelativeLayout) reverseRel.findViewById(R.id.backRel);
                                // INVISIBLE keeps the area's space in the bar, so the title sits
                                // where it would with a visible back button, and
                                // setClickable(false) stops it taking taps.
                                backRel.setVisibility(View.INVISIBLE);
                                backRel.setClickable(false);

                                titletv = (TextView) reverseRel.findViewById(R.id.titletv);
                                titletv.setText(title);

                                rightRel = (RelativeLayout) reverseRel.findViewById(R.id.rightRel);
                                // Hidden the same way, keeping its space but taking no taps.
                                rightRel.setVisibility(View.INVISIBLE);
                                rightRel.setClickable(false);

                                /* 布局右侧 */
                                layoutMFNavRight(right);
                                break;
                        }
                }
        }

        private void layoutMFNavRight(int right) {

        }


        /*****************************************************************************
         **                         初始化视图控件     界面布局                               **
         *****************************************************************************/
        private void initAllViews() {

                topTitletv = (TextView) findViewById(R.id.topTitletv);                      // 顶部标题
                slogantv = (TextView) findViewById(R.id.slogantv);                           // 口号

                passwordet = (EditText) findViewById(R.id.passwordet);
                passwordet.addTextChangedListener(new TextWatcher() {
                        private int selectionStart;
                        private int selectionEnd;
                        private CharSequence wordNum;

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                // charSequence is the field's full text after the edit, so its
                                // length tells whether the field is now empty.
                                this.wordNum = charSequence;

                                // Example: deleting the last character gives length 0, so
                                // isPassword becomes false and layoutResponse sets the unselected
                                // style again.
                                if(wordNum.length() == 0) {
                                        isPassword = false;
                                } else  {
                                        isPassword = true;
                                }

                                // Called on every change so the button's look follows the text at
                                // once.
                                layoutResponse();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                });

                veriPasswordet = (EditText) findViewById(R.id.veriPasswordet);
                veriPasswordet.addTextChangedListener(new TextWatcher() {
                        private int selectionStart;
                        private int selectionEnd;
                        private CharSequence wordNum;

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                // Same rule as the password field, here driving isVeriPassword.
                                this.wordNum = charSequence;

                                if(wordNum.length() == 0) {
                                        isVeriPassword = false;
                                } else  {
                                        isVeriPassword = true;
                                }

                                // Recomputes isResponse after each edit of the confirmation field.
                                layoutResponse();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                });

                doneb = (Button) findViewById(R.id.doneb);
                doneb.setOnClickListener(this);

                backRel__ = (RelativeLayout) findViewById(R.id.backRel__);
                // Both doneb and backRel__ go through onClick, which branches on the view id.
                backRel__.setOnClickListener(this);

                layoutResponse();
        }

        private void layoutResponse() {
                // Example: password abc with an empty confirmation gives true and false, so
                // isResponse is false and the unselected background shows; only whether the fields
                // have content is checked here, not whether they match.
                if(isPassword && isVeriPassword) {
                        isResponse = true;
                } else {
                        isResponse = false;
                }

                if(isResponse) {
                        doneb.setBackgroundResource(R.drawable.button_selected_style);
                } else {
                        doneb.setBackgroundResource(R.drawable.button_unselected_style);
                }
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
        @Override
        public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                        case R.id.doneb: {
                                // The button stays clickable when inactive; this flag is what
                                // makes a tap with an empty field only log a line.
                                if(isResponse) {
                                        Log.i("体温贴", "响应");
                                        // Exact string comparison, so spaces and case count: abc
                                        // and abc followed by a space differ, and no request is
                                        // sent.
                                        if(!passwordet.getText().toString().equals(veriPasswordet.getText().toString())) {
                                                showToast("请输入相同的密码");
                                                // Leaves the switch before showHud, so no dialog
                                                // appears and no request starts.
                                                break;
                                        }

                                        // The dialog is dismissed in SetPassBR once a success,
                                        // failure, error or unparsable reply arrives.
                                        showHud("设置中...");
                                        setPass();
                                } else {
                                        Log.i("体温贴", "不响应");
                                }

                                break;
                        }
                        case R.id.backRel__: {
                                // goBack reports a cancelled result and finishes this screen.
                                goBack();
                                break;
                        }
                }
        }

        /*****************************************************************************
         **                      设置密码请求                                      **
         *****************************************************************************/
        private void setPass() {

                // Request description for the service: message code, HTTP method, post type,
                // endpoint path and parameters.
                ISerializable iSerializable = new ISerializable();

                /* 向网络传参数 */
                Map<String, Object> parameters = new HashMap<String, Object>();
                // Session token from the application object, sent along with the new password.
                parameters.put("x_jwt", iApplication.x_jwt);                            // 向网络传的x_jwt
                // The confirmation already matched in onClick, so either field would give the same
                // value.
                parameters.put("password", passwordet.getText().toString());            // 向网络传的密码

                iSerializable.setWhat(Constants.WHAT_REGISTER);
                iSerializable.setHttpType(Constants.HTTP_POST);
                iSerializable.setPostType(PostType.POST_TYPE_REGISTER);
                iSerializable.setMethod("/app_user/register");
                iSerializable.setParameters(parameters);

                Intent intent = new Intent();
                intent.setAction("service.accessService");
                // Android requires a service intent to name a package or component, or
                // startService throws IllegalArgumentException; setPackage also limits the intent
                // to this app.
                intent.setPackage(this.getPackageName());
                intent.putExtra("iSerializable", iSerializable);
                // The Messenger wraps the main-looper handler so the service can send Messages
                // back to it.
                intent.putExtra("messenger", new Messenger(iBSAccessHandler));

                // Returns at once; the outcome is handled later in SetPassBR.
                this.startService(intent);
        }

        /*****************************************************************************
         **                         数据库                                          **
         *****************************************************************************/

        /***
         * 放入数据库里的数据
         */
        private void saveData() {

                /* 生成 sorted_key */
                long sortKey = System.currentTimeMillis() / 1000;

                // sorted_key is the current time in whole seconds: 5999 ms becomes 5 after the
                // integer division by 1000.
                ContentValues contentValues = new ContentValues();
                contentValues.put("sorted_key", sortKey);
                // phoneNumber__ and password__ come from the application object; SetPassBR sets
                // password__ just before calling this method.
                contentValues.put("phone_number", iApplication.phoneNumber__);
                contentValues.put("password", iApplication.password__);

                // A result of -1 counts as a failed insert; either way the outcome is only logged
                // and the flow continues.
                long result = iDBUtils.insert("UserInfo", null, contentValues);
                if(result == -1) {
                        Log.i("体温贴", "UserInfo（表）插入失败");
                } else {
                        Log.i("体温贴", "UserInfo（表）插入成功");
                }
        }

        /*****************************************************************************
         **                             菊花圈                                       **
         *****************************************************************************/

        /**
         * 显示菊花圈和菊花圈下面的文本
         * @param tips
         */
        private void showHud(String tips) {
                // The text is set before show so the dialog opens with it.
                m_pDialog.setTips(tips);
                m_pDialog.show();
        }

        /**
         * 隐藏菊花圈和菊花圈下面的文本
         */
        private void hideHud() {
                m_pDialog.dismiss();
        }


        /*****************************************************************************
         **                        Toast                                            **
         *****************************************************************************/
        private void showToast(String tips) {
                Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
        }

        /*****************************************************************************
         **                    对外公共方法                                            **
         *****************************************************************************/
        public static int getStatusBarHeight(Context context) {
                Resources resources = context.getResources();
                // getIdentifier returns 0 when no such resource exists, and getDimensionPixelSize
                // then throws Resources.NotFoundException.
                int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                // Converts the dimension to whole pixels for the current screen density.
                return resources.getDimensionPixelSize(resourceId);
        }

        private void goBack() {
                /* 将本界面从空间中移除 */
                iApplication.removeSingleActivity(this);

                // Reports a cancelled result and then closes the screen with finish; nothing is
                // saved on this path.
                setResult(RESULT_CANCELED);
                finish();
        }

        /*****************************************************************************
         **                          页面跳转                                        **
         *****************************************************************************/
        private void gotoNext(Class nextActivity, @Nullable ISerializable iSerializable) {
                Intent intent = new Intent(SetPasswrodActivity.this, nextActivity);
                // The extra is put even when null, and the next screen then reads null under
                // iSerializable.
                intent.putExtra("iSerializable", iSerializable);
                SetPasswrodActivity.this.startActivity(intent);
        }

        /*****************************************************************************
         **                    网络请求回调内部类                                     **
         *****************************************************************************/
        private class SetPassBR extends BroadcastReceiver {

                /**
                 * A receiver registered with a context runs on the main thread, so the views and
                 * dialog can be touched directly here.
                 */
                @Override
                public void onReceive(Context context, Intent intent) {
                        if(intent == null) {
                                return;
                        }

                            // Reads the Bundle stored under data in the extras; if that Bundle is
                            // missing, handling ends with the dialog still showing.
                            Bundle bundle = (Bundle) intent.getExtras().get("data");
                            if(bundle == null) {
                                    return;
                            }
                            // JSONObject getters throw JSONException for a missing key or a wrong
                            // type, so a reply without state or x_jwt lands in the catch below.
                            try {
                                    String result = bundle.getString("result");
                                    // result must be JSON text with at least a state field.
                                    JSONObject jsonObject = new JSONObject(result);

                                /* 请求成功 */
                                if(jsonObject.getString("state").equals("success")) {
                                    // Success runs in this order: dismiss the dialog and toast,
                                    // store x_jwt unless it is the no_x_jwt marker, store the
                                    // typed password, then saveData, which reads password__ and so
                                    // must come after it, then clear the tracked screens and open
                                    // LinkActivity.
                                    hideHud();
                                    showToast("设置成功");

                                    /* 保存 x_jwt */
                                    String x_jwt = jsonObject.getString("x_jwt");
                                    // no_x_jwt means the reply carries no new token, so the
                                    // current one is kept.
                                    if(!x_jwt.equals("no_x_jwt")) {
                                        iApplication.x_jwt = x_jwt;
                                    }

                                    /* 保存密码 到 Application */
                                    iApplication.password__ = passwordet.getText().toString();

                                    /* 保存手机号码和密码到数据库 */
                                    saveData();

                                    /* 清空所有界面 */
                                    iApplication.removeAllActivities();

                                    /* 跳转界面 */
                                    gotoNext(LinkActivity.class, null);
                                }
                                /* 请求失败 */
                                if(jsonObject.getString("state").equals("failure")) {
                                        // Failure and error both dismiss the dialog and show the
                                        // same toast, and the fields keep their text for another
                                        // try; each state is tested on its own, so a state other
                                        // than these three leaves the dialog showing.
                                        hideHud();
                                        showToast("设置失败");
                                }
                                /* 错误 */
                                if(jsonObject.getString("state").equals("error")) {
                                        hideHud();
                                        showToast("设置失败");
                                }
                            } catch (JSONException e) {
                                    // A reply that cannot be parsed is reported to the user the
                                    // same way as a failure reply.
                                    e.printStackTrace();
                                    hideHud();
                                    showToast("设置失败");
                            }
                }
        }
}
