/*
 * Runs the login screen, which offers two modes: SMS code login and phone-plus-password login.
 * Both modes share one login button and one agreement checkbox. Each edit field's text watcher
 * records whether the field has text and calls layoutResponse, which decides whether the button
 * responds in the current mode. Requests are not sent from here: each is packed into an
 * ISerializable and handed to a service by intent, along with a Messenger around a main-thread
 * handler. Outcomes are handled by receivers registered in onResume and removed in onPause, each
 * reading a JSON result from a "data" bundle. A one-second Timer drives the resend countdown, and
 * a successful login saves the credentials and opens LinkActivity.
 */
package com.pridenor.temperature.Controller.Login;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Constants.Constants;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavLayout;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavRight;
import com.pridenor.temperature.Controller.Link.LinkActivity;
import com.pridenor.temperature.Controller.Login.Privacy.PrivacyActivity;
import com.pridenor.temperature.Controller.Login.Protocal.ProtocalActivity;
import com.pridenor.temperature.Controller.Login.SetPassword.SetPasswrodActivity;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.CustomProgressDialog.CustomProgressDialog;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;
import com.pridenor.temperature.Utils.NetworkUtils.GetType;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private IApplication iApplication;
    private ISerializable iSerializable__;
    private CustomProgressDialog m_pDialog;
    private DBUtils iDBUtils;

    private RelativeLayout reverseRel;
    private RelativeLayout rightRel;
    private TextView titletv;

    private TextView topTitletv;
    private TextView slogantv;
    private LinearLayout quickLoginLin;//快捷登录
    private EditText qPhoneNumberet;
    private EditText qVerificationtf;
    private TextView qGetVerificationtv;

    private LinearLayout passwordLoginLin;//密码登录
    private EditText pUsernameet;
    private EditText pPasswordet;

    private Button loginb;
    private Button switchb;

    private RelativeLayout selectedRel;
    private ImageView selectediv;//对号圈、钩子
    private TextView protocaltv;
    private TextView privacytv;

    /**
     * Decides which form, title and switch-button text layoutBy shows, and which flags
     * layoutResponse and the login button consult. Only the two LoginStatus constants are handled;
     * any other value leaves the views unchanged.
     */
    private int loginStatus = LoginStatus.LOGIN_STATUS_QUICK_LOGIN;//0:手机号登录[默认], 1:密码登录
    /**
     * Toggled by tapping selectedRel. Both modes require SELECT_TYPE_SELECTED before the login
     * button responds.
     */
    private int selectType = SelectType.SELECT_TYPE_UNSELECTED;//0:圈, 1:钩

    /**
     * Each field flag is true when its field holds any text. The Response flag caches the result
     * of the last layoutResponse for its mode, and it is what a login click checks.
     */
    private boolean isQuickPhoneNumber, isQuickVerification, isQuickResponse;
    private boolean isPassUsername, isPassPassword, isPassResponse;

    /**
     * Created on the main looper. It receives the replies of every service request through the
     * Messenger and also the countdown ticks posted by the timer.
     */
    private BSAccessHandler iBSAccessHandler;

    private ImageView backImageView;

    private View mfNavTop;
    private RelativeLayout backRel;

    /**
     * Both are null whenever no countdown runs. stopTimer nulls them because a cancelled Timer
     * cannot schedule again.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Seconds left before another code can be requested. It is set to 60 after a successful send,
     * decremented on the timer thread, and reset to 0 when the countdown finishes or the screen
     * pauses.
     */
    private int countDownNumber;

    /**
     * New instances are created in each onResume and unregistered in onPause, so results are only
     * handled while the screen is in the foreground.
     */
    private GetVerificationBR getVerificationBR;
    private CountdownBR countdownBR;
    private CountdownFinishedBR countdownFinishedBR;
    private LoginByQuickBR loginByQuickBR;//手机号快速登录
    private LoginByPasswordBR loginByPasswordBR;//手机号+密码登录

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        // gConfiguration must run first because loadData reads iApplication. initAllViews must
        // precede refreshData because loadData writes into the fields it looks up.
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

        // Registers one receiver per action. These five registrations must stay paired with the
        // five unregisterReceiver calls in onPause.
        getVerificationBR = new GetVerificationBR();
        IntentFilter getVerificationIF = new IntentFilter("service.sms.broadcast");
        registerAppReceiver(getVerificationBR, getVerificationIF);

        countdownBR = new CountdownBR();
        IntentFilter countdownIF = new IntentFilter("service.countdown.broadcast");
        registerAppReceiver(countdownBR, countdownIF);

        countdownFinishedBR = new CountdownFinishedBR();
        IntentFilter countdownFinishedIF = new IntentFilter("service.countdown.finished.broadcast");
        registerAppReceiver(countdownFinishedBR, countdownFinishedIF);

        loginByQuickBR = new LoginByQuickBR();
        IntentFilter loginByQuickIF = new IntentFilter("service.sms.sign.in.broadcast");
        registerAppReceiver(loginByQuickBR, loginByQuickIF);

        loginByPasswordBR = new LoginByPasswordBR();
        IntentFilter loginByPasswordIF = new IntentFilter("service.sign.in.broadcast");
        registerAppReceiver(loginByPasswordBR, loginByPasswordIF);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The export flag is only accepted from API 33 onward. RECEIVER_NOT_EXPORTED stops
        // broadcasts from other apps reaching these receivers; older releases fall back to the
        // plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(getVerificationBR);
        unregisterReceiver(countdownBR);
        unregisterReceiver(countdownFinishedBR);
        unregisterReceiver(loginByQuickBR);
        unregisterReceiver(loginByPasswordBR);

        // Leaving the screen abandons any running countdown: the label is re-enabled and reset,
        // and the timer is cancelled. On return the user can request a code again at once.
        qGetVerificationtv.setClickable(true);
        qGetVerificationtv.setText("获取验证码");
        countDownNumber = 0;
        stopTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A null token removes every queued callback and message, so a countdown tick already
        // queued by the timer is not handled after the activity is gone.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    private void gConfiguration() {
        iApplication = (IApplication) getApplication();
        // Registers this activity with the application's list. The login receivers later call
        // removeAllActivities on that list, and goBack calls removeSingleActivity.
        iApplication.addActivity(this);
        // Binding the handler to the main looper makes replies and timer ticks run on the UI
        // thread.
        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        iSerializable__ = (ISerializable) getIntent().getSerializableExtra("iSerializable");
        // One dialog is created here and reused by showHud and hideHud for every request.
        m_pDialog = CustomProgressDialog.createDialog(this);

        //设置默认值
        loginStatus = LoginStatus.LOGIN_STATUS_QUICK_LOGIN;//手机号登录
        selectType = SelectType.SELECT_TYPE_UNSELECTED;//圈，即未选中协议及隐私

        // All field flags start false; loadData and the text watchers set them once stored values
        // or typed text appear.
        isQuickPhoneNumber = false;
        isQuickVerification = false;
        isPassUsername = false;
        isPassPassword = false;
    }

    private void setNav(String mfNavTitle) {
        // The container must be assigned before layoutMFNavLayout adds the inflated bar to it.
        reverseRel = (RelativeLayout) findViewById(R.id.reserveRel);

        // Only the normal layout with no right-side control is requested. As a result,
        // layoutMFNavLayout takes its single branch, and layoutMFNavRight receives
        // MF_NAV_RIGHT_NONE.
        MFNavLayout mfNavLayout = new MFNavLayout();
        mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);
        MFNavRight mfNavRight = new MFNavRight();
        mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);

        layoutMFNav(mfNavLayout.getMfNavLayout(), mfNavRight.getMfNavRight(), "");
    }

    private void layoutMFNav(int mfNavLayout, int mfNavRight, String mfNavTitle) {
        layoutMFNavLayout(mfNavLayout, mfNavRight, mfNavTitle);
    }

    private void layoutMFNavLayout(int mfNavLayout, int mfNavRight, String mfNavTitle) {
        if(mfNavLayout == MFNavLayout.MF_NAV_NORMAL_LAYOUT) {
            LayoutInflater mLayoutInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mfNavView = mLayoutInflater.inflate(R.layout.mf_nav_normal_layout, null);
            reverseRel.addView(mfNavView);
            reverseRel.setVisibility(View.VISIBLE);
            backImageView = (ImageView) reverseRel.findViewById(R.id.backImageView);
            backImageView.setBackgroundResource(R.drawable.mfnav_back);
            mfNavTop = (View) reverseRel.findViewById(R.id.mfNavTop);
            ViewGroup.LayoutParams mfNavTopLayoutParams = mfNavTop.getLayoutParams();
            // Sizes the spacer at the top of the bar to the status bar height, so the bar's
            // content starts below the status bar. For example, a 72-pixel status bar gives a
            // 72-pixel spacer.
            mfNavTopLayoutParams.height = getStatusBarHeight(this);
            mfNavTop.setLayoutParams(mfNavTopLayoutParams);
            backRel = (RelativeLayout) reverseRel.findViewById(R.id.backRel);
            // The back and right areas are hidden and made non-clickable. INVISIBLE rather than
            // GONE keeps the space they occupy in the layout.
            backRel.setVisibility(View.INVISIBLE);
            backRel.setClickable(false);
            titletv = (TextView) reverseRel.findViewById(R.id.titletv);
            titletv.setText(mfNavTitle);
            rightRel = (RelativeLayout) reverseRel.findViewById(R.id.rightRel);
            rightRel.setVisibility(View.INVISIBLE);
            rightRel.setClickable(false);

            layoutMFNavRight(mfNavRight);
        }
    }

    private void layoutMFNavRight(int mfNavRight) {

    }

    private void initAllViews() {
        topTitletv = (TextView) findViewById(R.id.topTitletv);
        slogantv = (TextView) findViewById(R.id.slogantv);
        quickLoginLin = (LinearLayout) findViewById(R.id.quickLoginLin);
        qPhoneNumberet = (EditText) findViewById(R.id.qPhoneNumberet);
        // Only emptiness is checked, so any non-empty text counts as a phone number here. Each
        // change recomputes the login button state.
        qPhoneNumberet.addTextChangedListener(new TextWatcher() {//手机号验证
            private int selectionStart,selectionEnd;
            private CharSequence wordNum;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                wordNum = s;
                if(wordNum.length() == 0) {//手机号
                    isQuickPhoneNumber = false;
                }else {
                    isQuickPhoneNumber = true;
                }
                layoutResponse();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        qVerificationtf = (EditText) findViewById(R.id.qVerificationtf);
        // Same rule for the code field: any text at all sets the flag, with no length or digit
        // check.
        qVerificationtf.addTextChangedListener(new TextWatcher() {//验证码验证
            private int selectionStart,selectionEnd;
            private CharSequence wordNum;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                wordNum = s;
                if(wordNum.length() == 0) {//验证码
                    isQuickVerification = false;
                }else {
                    isQuickVerification = true;
                }
                layoutResponse();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        qGetVerificationtv = (TextView) findViewById(R.id.qGetVerificationtv);
        // The get-code label is a clickable TextView routed through onClick. It is made
        // non-clickable during the countdown, so taps are then ignored.
        qGetVerificationtv.setOnClickListener(this);

        passwordLoginLin = (LinearLayout) findViewById(R.id.passwordLoginLin);
        pUsernameet = (EditText) findViewById(R.id.pUsernameet);
        // Username field for password mode; any non-empty text sets isPassUsername.
        pUsernameet.addTextChangedListener(new TextWatcher() {//用户名验证
            private int selectionStart,selectionEnd;
            private CharSequence wordNum;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                wordNum = s;
                if(wordNum.length() == 0) {//用户名
                    isPassUsername = false;
                }else {
                    isPassUsername = true;
                }
                layoutResponse();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        pPasswordet = (EditText) findViewById(R.id.pPasswordet);
        // Password field; any non-empty text sets isPassPassword, whatever its length.
        pPasswordet.addTextChangedListener(new TextWatcher() {//密码验证
            private int selectionStart,selectionEnd;
            private CharSequence wordNum;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                wordNum = s;
                if(wordNum.length() == 0) {//密码
                    isPassPassword = false;
                }else {
                    isPassPassword = true;
                }
                layoutResponse();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        loginb = (Button) findViewById(R.id.loginb);
        loginb.setOnClickListener(this);
        switchb = (Button) findViewById(R.id.switchb);
        switchb.setOnClickListener(this);

        selectedRel = (RelativeLayout) findViewById(R.id.selectedRel);
        selectedRel.setOnClickListener(this);
        selectediv = (ImageView) findViewById(R.id.selectediv);
        protocaltv = (TextView) findViewById(R.id.protocaltv);
        protocaltv.setOnClickListener(this);
        privacytv = (TextView) findViewById(R.id.privacytv);
        privacytv.setOnClickListener(this);

        // Applies the initial mode, checkbox image and button state. With the agreement unchecked
        // by default, the button always starts inactive.
        layoutBy();
        layoutSelect();
        layoutResponse();
    }

    /**
     * INVISIBLE hides the inactive form while keeping its space. The switch button is labelled
     * with the other mode, the one a tap will change to.
     */
    private void layoutBy() {
        switch (loginStatus) {
            case LoginStatus.LOGIN_STATUS_QUICK_LOGIN:
                topTitletv.setText("手机号登录/注册");
                quickLoginLin.setVisibility(View.VISIBLE);
                passwordLoginLin.setVisibility(View.INVISIBLE);
                switchb.setText("密码登录");
                break;
            case LoginStatus.LOGIN_STATUS_PASSWOED_LOGIN:
                topTitletv.setText("密码登录");
                quickLoginLin.setVisibility(View.INVISIBLE);
                passwordLoginLin.setVisibility(View.VISIBLE);
                switchb.setText("手机号登录");
                break;
        }
    }

    private void layoutSelect() {
        switch (selectType) {
            case SelectType.SELECT_TYPE_UNSELECTED:
                selectediv.setImageResource(R.drawable.login_circle);
                break;
            case SelectType.SELECT_TYPE_SELECTED:
                selectediv.setImageResource(R.drawable.login_gouzi);
                break;
        }
    }

    /**
     * Only the current mode's Response flag is updated, so switchb calls this after changing mode.
     * Example: password mode, username "a", password "b", agreement checked gives isPassResponse
     * true and the selected background. Unchecking the agreement makes it false and restores the
     * unselected background.
     */
    private void layoutResponse() {
        switch (loginStatus) {
            case LoginStatus.LOGIN_STATUS_QUICK_LOGIN:
                if((isQuickPhoneNumber) && (isQuickVerification) && (selectType == SelectType.SELECT_TYPE_SELECTED)) {
                    isQuickResponse = true;
                }else {
                    isQuickResponse = false;
                }
                if(isQuickResponse) {
                    loginb.setBackgroundResource(R.drawable.button_selected_style);
                }else {
                    loginb.setBackgroundResource(R.drawable.button_unselected_style);
                }
                break;

            case LoginStatus.LOGIN_STATUS_PASSWOED_LOGIN:
                if((isPassUsername) && (isPassPassword) && (selectType == SelectType.SELECT_TYPE_SELECTED)) {
                    isPassResponse = true;
                }else {
                    isPassResponse = false;
                }
                if(isPassResponse) {
                    loginb.setBackgroundResource(R.drawable.button_selected_style);
                }else {
                    loginb.setBackgroundResource(R.drawable.button_unselected_style);
                }
                break;
        }
    }

    private void refreshData() {
        loadData();
    }

    private void loadData() {
        // Prefills both forms from values held by the application. setText fires the text
        // watchers, which set the same flags and call layoutResponse. An equals call on a null
        // value would throw, so both fields must be non-null here.
        qPhoneNumberet.setText(iApplication.phoneNumber__);
        pUsernameet.setText(iApplication.phoneNumber__);
        pPasswordet.setText(iApplication.password__);

        if(!iApplication.phoneNumber__.equals("")) {
            isQuickPhoneNumber = true;
            isPassUsername = true;
        }

        if(!iApplication.password__.equals("")) {
            isPassPassword = true;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qGetVerificationtv://获取验证码
                // Only an empty field is rejected; the number's format is not validated.
                if(qPhoneNumberet.getText().toString().equals("")) {
                    Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The dialog stays up until GetVerificationBR hides it.
                showHud("发送中...");
                getVerification();
                break;

            case R.id.selectedRel://勾选用户协议隐私政策

                // Flips the agreement state, then redraws the checkbox and recomputes whether the
                // login button responds.
                switch (selectType) {
                    case SelectType.SELECT_TYPE_UNSELECTED:
                        selectType = SelectType.SELECT_TYPE_SELECTED;
                        break;

                    case SelectType.SELECT_TYPE_SELECTED:
                        selectType = SelectType.SELECT_TYPE_UNSELECTED;
                        break;
                }
                layoutSelect();
                layoutResponse();
                break;

            case R.id.protocaltv://用户协议

                gotoNext(ProtocalActivity.class, null);
                break;

            case R.id.privacytv://隐私政策

                gotoNext(PrivacyActivity.class, null);
                break;

            case R.id.loginb:
                switch (loginStatus) {
                    case LoginStatus.LOGIN_STATUS_QUICK_LOGIN://手机号登录/注册
                        Log.i("体温贴", "手机号登录/注册");
                        // isQuickResponse reflects the flags and agreement as of the last
                        // layoutResponse call.
                        if(isQuickResponse) {
                            Log.i("体温贴", "响应");
                            showHud("登录中...");
                            loginByQuick();
                        }else {
                            Log.i("体温贴", "不响应");
                            // A hint is shown only when both fields are filled but the agreement
                            // is unchecked. If a field is empty, the click does nothing.
                            if((isQuickPhoneNumber) && (isQuickVerification) && (selectType == SelectType.SELECT_TYPE_UNSELECTED)) {
                                showToast("请勾选用户协议和隐私政策");
                            }
                        }
                        break;

                    case LoginStatus.LOGIN_STATUS_PASSWOED_LOGIN://密码登录
                        Log.i("体温贴", "密码登录");
                        if(isPassResponse) {
                            Log.i("体温贴", "响应");
                            showHud("登录中...");
                            loginByPassword();
                        }else {
                            Log.i("体温贴", "不响应");
                            // Same rule for password mode: the hint appears only when both fields
                            // have text and only the agreement is missing.
                            if((isPassUsername) && (isPassPassword) && (selectType == SelectType.SELECT_TYPE_UNSELECTED)) {
                                showToast("请勾选用户协议和隐私政策");
                            }
                        }
                        break;
                }
                break;

            case R.id.switchb:
                // Text typed in both forms is kept across switches; only visibility, labels and
                // button state change.
                switch (loginStatus) {
                    case LoginStatus.LOGIN_STATUS_QUICK_LOGIN://变更为密码登录
                        loginStatus = LoginStatus.LOGIN_STATUS_PASSWOED_LOGIN;

                        break;

                    case LoginStatus.LOGIN_STATUS_PASSWOED_LOGIN://变更为手机号登录
                        loginStatus = LoginStatus.LOGIN_STATUS_QUICK_LOGIN;

                        break;
                }
                layoutBy();
                layoutResponse();
                break;
        }
    }

    /**
     * Builds the code-sending request: WHAT_SMS and GET_TYPE_SMS label it, and the parameters
     * carry the typed phone number.
     */
    private void getVerification() {
        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("phoneNumber", qPhoneNumberet.getText().toString());
        iSerializable.setWhat(Constants.WHAT_SMS);
        iSerializable.setHttpType(Constants.HTTP_GET);
        iSerializable.setGetType(GetType.GET_TYPE_SMS);
        iSerializable.setMethod("/app_user/sms");
        iSerializable.setParameters(parameters);

        Intent intent = new Intent();
        intent.setAction("service.accessService");
        // startService rejects implicit intents on current Android, so setPackage limits the
        // action to this app.
        intent.setPackage(this.getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        // The Messenger wraps the main-thread handler so the service can send its reply Message
        // back to this activity.
        intent.putExtra("messenger", new Messenger(iBSAccessHandler));
        startService(intent);
    }

    private void startTimer(){
        // A second call while a countdown runs finds timerTask set and schedules nothing more.
        if (timer == null) {
            timer = new Timer();
        }

        if (timerTask == null) {
            // run executes on the Timer's own thread, so it posts Messages to the handler instead
            // of touching views.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    countDownNumber--;
                    // Trace: starting at 60, the first tick after one second leaves 59 and posts
                    // WHAT_COUNTDOWN. The sixtieth tick leaves 0 and still posts a tick. The
                    // sixty-first tick reaches -1, stops the timer and posts
                    // WHAT_COUNTDOWN_FINISHED.
                    if(countDownNumber == -1) {//倒计时结束
                        stopTimer();

                        Message message = new Message();
                        message.what = Constants.WHAT_COUNTDOWN_FINISHED;
                        iBSAccessHandler.sendMessage(message);
                    }else {//倒计时未结束
                        Message message = new Message();
                        message.what = Constants.WHAT_COUNTDOWN;
                        iBSAccessHandler.sendMessage(message);
                    }
                }
            };

            // First run after 1000 ms, then every 1000 ms.
            if(timer != null && timerTask != null )
                timer.schedule(timerTask, 1000, 1000);
        }
    }

    private void stopTimer(){
        // A cancelled Timer cannot be reused, so both fields are nulled and the next startTimer
        // builds new ones. The method does nothing when neither is set.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Handles the code-sending outcome. It expects a "state" field and, on success, an "x_jwt"
     * field in the JSON result.
     */
    private class GetVerificationBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null)
                return;
            // The extras carry a Bundle under "data", whose "result" string holds the JSON reply.
            Bundle mBundle = (Bundle) intent.getExtras().get("data");
            if(mBundle == null)
                return;

            try {
                String result = mBundle.getString("result");
                JSONObject jsonObject = new JSONObject(result);
                String state = jsonObject.getString("state");
                if(state.equals("success")) {
                    hideHud();
                    showToast("发送成功");
                    String x_jwt = jsonObject.getString("x_jwt");
                    // The value "no_x_jwt" keeps the current token. Any other value replaces it,
                    // and loginByQuick later sends that token.
                    if(!x_jwt.equals("no_x_jwt"))
                        iApplication.x_jwt = x_jwt;

                    // Disables the label and starts counting down from 60 seconds.
                    qGetVerificationtv.setClickable(false);
                    qGetVerificationtv.setText("已发送(60)s");

                    countDownNumber = 60;
                    startTimer();
                }
                if(state.equals("failure")) {
                    hideHud();
                    showToast("发送失败");
                }
                if(state.equals("error")) {
                    hideHud();
                    showToast("发送失败");
                }
            }catch (JSONException e) {
                e.printStackTrace();
                hideHud();
                showToast("发送失败");
            }
        }
    }

    /**
     * Shows the current value of countDownNumber. The broadcast's bundle is only checked for
     * presence, not read.
     */
    private class CountdownBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            Bundle mBundle = (Bundle) intent.getExtras().get("data");
            if(mBundle == null)
                return;

            // Example: countDownNumber 42 shows the text with (42) between the fixed prefix and
            // suffix.
            qGetVerificationtv.setText("已发送(" + String.valueOf(countDownNumber) + ")s");
        }
    }

    /**
     * Restores the label and timer state in the same way onPause does.
     */
    private class CountdownFinishedBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            Bundle mBundle = (Bundle) intent.getExtras().get("data");
            if(mBundle == null)
                return;

            qGetVerificationtv.setClickable(true);
            qGetVerificationtv.setText("获取验证码");
            countDownNumber = 0;
            stopTimer();
        }
    }

    /**
     * Handles the code-login outcome. Its "data" field tells whether the number is already
     * registered.
     */
    private class LoginByQuickBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            Bundle mBundle = (Bundle) intent.getExtras().get("data");
            if(mBundle == null)
                return;

            try {
                String result = mBundle.getString("result");
                JSONObject jsonObject = new JSONObject(result);
                String state = jsonObject.getString("state");
                if (state.equals("success")) {
                    hideHud();

                    String x_jwt = jsonObject.getString("x_jwt");
                    if(!x_jwt.equals("no_x_jwt"))
                        iApplication.x_jwt = x_jwt;

                    // The value is stringified and parsed, so only "true", in any letter case,
                    // counts as registered. For example, true leads to the LinkActivity path,
                    // while false or 1 leads to the set-password path.
                    boolean isSignUp = Boolean.parseBoolean(jsonObject.get("data").toString());
                    if(isSignUp) {
                        Log.i("体温贴", "已注册");
                        showToast("登录成功");
                        iApplication.phoneNumber__ = qPhoneNumberet.getText().toString();
                        // The password is cleared because this login used a code, so saveData
                        // stores the phone number with an empty password.
                        iApplication.password__ = "";
                        saveData();
                        // This activity registered itself in gConfiguration, so it is among the
                        // activities the application removes before LinkActivity starts.
                        iApplication.removeAllActivities();
                        gotoNext(LinkActivity.class, null);
                    }else {
                        Log.i("体温贴", "未注册");

                        // The unregistered path saves nothing and keeps the activity stack. The
                        // phone number is left in iApplication before the set-password screen
                        // opens.
                        iApplication.phoneNumber__ = qPhoneNumberet.getText().toString();
                        Log.i("体温贴", "手机号 " + iApplication.phoneNumber__);

                        gotoNext(SetPasswrodActivity.class, null);
                    }
                }
                if(state.equals("failure")) {
                    hideHud();
                    showToast("登录失败");
                }
                if(state.equals("error")) {
                    hideHud();
                    showToast("登录失败");
                }
            }catch (JSONException e) {
                e.printStackTrace();
                hideHud();
                showToast("登录失败");
            }
        }
    }

    /**
     * Handles the password-login outcome; "state" decides between success and the failure hint.
     */
    private class LoginByPasswordBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            Bundle mBundle = (Bundle) intent.getExtras().get("data");
            if(mBundle == null)
                return;

            try {
                String result = mBundle.getString("result");
                JSONObject jsonObject = new JSONObject(result);
                String state = jsonObject.getString("state");
                if (state.equals("success")) {
                    hideHud();
                    showToast("登录成功");
                    String x_jwt = jsonObject.getString("x_jwt");
                    if(!x_jwt.equals("no_x_jwt"))
                        iApplication.x_jwt = x_jwt;

                    // Stores the fields exactly as typed. These are the values saveData writes and
                    // loadData prefills next time.
                    iApplication.phoneNumber__ = pUsernameet.getText().toString();
                    iApplication.password__ = pPasswordet.getText().toString();

                    saveData();
                    iApplication.removeAllActivities();
                    gotoNext(LinkActivity.class, null);
                }
                if(state.equals("failure")) {
                    hideHud();
                    showToast("登录失败");
                }
                if(state.equals("error")) {
                    hideHud();
                    showToast("登录失败");
                }
            }catch (JSONException e) {
                e.printStackTrace();
                hideHud();
                showToast("登录失败");
            }
        }
    }

    /**
     * Sends the token stored by GetVerificationBR together with the typed code; the phone number
     * itself is not sent. The code must therefore be requested before this login.
     */
    private void loginByQuick() {
        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("x_jwt", iApplication.x_jwt);
        parameters.put("verification", qVerificationtf.getText().toString());
        iSerializable.setWhat(Constants.WHAT_SMS_SIGN_IN);
        iSerializable.setHttpType(Constants.HTTP_GET);
        iSerializable.setGetType(GetType.GET_TYPE_SMS_SIGN_IN);
        iSerializable.setMethod("/app_user/sms_sign_in");
        iSerializable.setParameters(parameters);

        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(this.getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(iBSAccessHandler));
        startService(intent);
    }

    /**
     * Sends the typed phone number and password as the request parameters, labelled WHAT_SIGN_IN
     * and GET_TYPE_SIGN_IN.
     */
    private void loginByPassword() {
        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("phoneNumber", pUsernameet.getText().toString());
        parameters.put("password", pPasswordet.getText().toString());
        iSerializable.setWhat(Constants.WHAT_SIGN_IN);
        iSerializable.setHttpType(Constants.HTTP_GET);
        iSerializable.setGetType(GetType.GET_TYPE_SIGN_IN);
        iSerializable.setMethod("/app_user/sign_in");
        iSerializable.setParameters(parameters);

        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(this.getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(iBSAccessHandler));
        startService(intent);
    }

    private void saveData() {
        // The key is whole seconds since the epoch. For example, 1,234,567,890,123 ms becomes
        // 1,234,567,890.
        long seconds = System.currentTimeMillis()/1000;
        ContentValues cv = new ContentValues();
        cv.put("sorted_key", seconds);
        cv.put("phone_number", iApplication.phoneNumber__);
        cv.put("password", iApplication.password__);
        long result = iDBUtils.insert("UserInfo",null, cv);
        // -1 is treated as failure and only logged; the login continues either way.
        if(result == -1)
            Log.i("体温贴", "UserInfo（表）插入失败");
        else
            Log.i("体温贴", "UserInfo（表）插入成功");
    }

    /**
     * Replaces the dialog's text and shows it. The same dialog serves every request, so only one
     * message shows at a time.
     */
    private void showHud(String title) {
        m_pDialog.setTips(title);
        m_pDialog.show();
    }
    private void hideHud() {
        m_pDialog.dismiss();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 if the platform lacks this dimen, and getDimensionPixelSize then
        // throws Resources.NotFoundException.
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Removes this activity from the application's list, reports RESULT_CANCELED to any caller,
     * and closes the screen.
     */
    private void goBack() {
        iApplication.removeSingleActivity(this);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The extra may be null; every call in this class passes null, so the next screen receives no
     * ISerializable.
     */
    private void gotoNext(Class cls, @Nullable ISerializable iSerializable) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("iSerializable", iSerializable);
        startActivity(intent);
    }
}
