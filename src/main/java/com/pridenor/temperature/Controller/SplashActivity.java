/*
 * Decides where the app goes after launch. loadData reads the newest saved login from the UserInfo
 * table. With a non-empty phone number and password it sends a sign-in request to the access
 * service, and the reply broadcast leads to LinkActivity (after saving the credentials) or to
 * LoginActivity. Otherwise a two-tick countdown runs, and its finish broadcast leads to
 * LoginActivity. Receivers are registered in onResume, and in onPause they are unregistered and
 * the timer is stopped, so the flow reacts only while the screen is in front.
 */
package com.pridenor.temperature.Controller;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Constants.Constants;
import com.pridenor.temperature.Controller.Link.LinkActivity;
import com.pridenor.temperature.Controller.Login.LoginActivity;
import com.pridenor.temperature.Manifest;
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

public class SplashActivity extends BaseActivity {

    /**
     * 导航栏
     */
    private View mfNavTop;

    private RelativeLayout backRel;
    private ImageView backImageView;
    private TextView titletv;
    private RelativeLayout rightRel;
    private RelativeLayout reverseRel;

    private CustomProgressDialog m_pDialog;

    private IApplication iApplication;
    private BSAccessHandler iBSAccessHandler;
    private DBUtils iDBUtils;
    private ISerializable iSerializable__;

    /**
     * 倒计时变量
     */
    private CountdownBR countdownBR;
    private CountdownFinishedBR countdownFinishedBR;
    private LoginByPasswordBR loginByPasswordBR;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Ticks left in the countdown; startTimer decrements it once per second and stopTimer ends the
     * run.
     */
    private int countDownNumber;

    @Override
    protected void onCreate(@Nullable Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);

        Log.i(Constants.TAG,"splash");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_layout);

        gConfiguration();
        setNav("");
        initAllViews();
        // Starts the login or the countdown right away; onResume repeats this only on later
        // resumes, since countdownBR is still null on the first one.
        refreshData();

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // On a return (countdownBR is set from the first resume on), what onPause stopped starts
        // again: the countdown, or the login whose reply may have come while unregistered.
        if (countdownBR != null) {
            refreshData();
        }

        countdownBR = new CountdownBR();
        IntentFilter countdownIntentFilter = new IntentFilter(Constants.COUNTDOWN_BROADCAST_RECEIVER);
        // Only senders holding the bridge permission reach this receiver. With no scheduler
        // handler given, onReceive runs on the main thread.
        registerReceiver(countdownBR,countdownIntentFilter, Manifest.permission.bridge, null);

        countdownFinishedBR = new CountdownFinishedBR();
        IntentFilter countdownFinishedIntentFilter = new IntentFilter(Constants.COUNTDOWN_FINISHED_BROADCAST_RECEIVER);
        registerReceiver(countdownFinishedBR,countdownFinishedIntentFilter, Manifest.permission.bridge, null);

        loginByPasswordBR = new LoginByPasswordBR();
        IntentFilter loginByPasswordIntentFilter = new IntentFilter(Constants.SIGN_IN_BROADCAST_RECEIVER);
        registerReceiver(loginByPasswordBR,loginByPasswordIntentFilter, Manifest.permission.bridge, null);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Each resume registers new receivers, so each pause must unregister them. Stopping the
        // timer keeps it from ticking while the screen is hidden.
        unregisterReceiver(countdownBR);
        unregisterReceiver(countdownFinishedBR);
        unregisterReceiver(loginByPasswordBR);
        stopTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /** Activity 销毁方法 */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null drops every pending message and callback on the handler, so none reaches
        // this activity after it is destroyed.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    private void gConfiguration() {

        iApplication = (IApplication) getApplication();
        // Listing this activity lets removeAllActivities finish it when navigation moves on.
        iApplication.addActivity(this);
        iBSAccessHandler = new BSAccessHandler(SplashActivity.this, getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();

        // Null when the activity was started without this extra, as LaunchActivity does.
        iSerializable__ = (ISerializable) getIntent().getSerializableExtra("iSerializable");

        /** 创建ProgressDialog对象 */
        m_pDialog = CustomProgressDialog.createDialog(this);

    }

    private void setNav(String _titleString) {

    }

    private void initAllViews() {

    }

    private void refreshData() {
        loadData();
    }

    private void loadData() {

        // Rows are ordered newest first by sorted_key, which saveData sets to the save time in
        // seconds, so the first row is the latest login.
        Cursor cursor = iDBUtils.rawQuery("select * from UserInfo order by sorted_key desc", null);
        // Empty table: the credentials are cleared and the countdown starts. The second
        // moveToFirst check below is then false as well.
        if (!cursor.moveToFirst()) {
            Log.i(Constants.TAG, "没有登录过...");

            iApplication.phoneNumber__ = "";
            iApplication.password__ = "";
            // Trace of 2: ticks at about 1, 2 and 3 seconds take it to 1 and then 0 (a
            // WHAT_COUNTDOWN message each), and then to -1 (WHAT_COUNTDOWN_FINISHED).
            countDownNumber = 2;
            startTimer();

        }

        if (cursor.moveToFirst()){

            Log.i(Constants.TAG, "登录过...");
            String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
            String password = cursor.getString(cursor.getColumnIndex("password"));

            // Auto-login is tried only when both stored values are non-empty. Otherwise the values
            // are still copied to the application and the countdown runs.
            if (!phoneNumber.equals("") && !password.equals("")) {
                Log.i(Constants.TAG, "信息完整");
                iApplication.phoneNumber__ = phoneNumber;
                iApplication.password__ = password;
                loginByPassword();
            } else {
                Log.i(Constants.TAG, "信息不全");
                iApplication.phoneNumber__ = phoneNumber;
                iApplication.password__ = password;
                countDownNumber = 2;
                startTimer();
            }

        }

        cursor.close();

    }

    private void loginByPassword() {

        // Request description sent to the access service: the what code, GET, the sign-in type,
        // the path, and the phone and password parameters.
        ISerializable iSerializable = new ISerializable();

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("phoneNumber", iApplication.phoneNumber__);
        parameters.put("password", iApplication.password__);

        iSerializable.setWhat(Constants.WHAT_SIGN_IN);
        iSerializable.setHttpType(Constants.HTTP_GET);
        iSerializable.setGetType(GetType.GET_TYPE_SIGN_IN);
        iSerializable.setMethod(Constants.SERVICE_SIGN_IN);
        iSerializable.setParameters(parameters);

        Intent intent = new Intent();
        intent.setAction("service.accessService");
        // Setting the package keeps the service intent inside this app; Android rejects implicit
        // intents for starting services.
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        // The Messenger wraps the handler so the service can send messages back to this activity's
        // main looper.
        intent.putExtra("messenger",new Messenger(iBSAccessHandler));
        startService(intent);

    }

    private class LoginByPasswordBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects a Bundle under the extra data, holding a JSON string result with a state
            // field of success, failure or error. Any other state does nothing.
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            String result = null;

            try {
                result = bundle.getString("result");
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("state").equals("success")) {

                    showToast("登录成功");

                    /** x_jwt */
                    String x_jwt = jsonObject.getString("x_jwt");
                    // The value no_x_jwt keeps the token the application already holds.
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }


                    // Inserts a new row rather than updating one, so this login becomes the newest
                    // row that loadData reads next time.
                    saveData();

                    // Finishes every listed activity, this one included, before opening the next
                    // screen.
                    iApplication.removeAllActivities();
                    gotoNext(LinkActivity.class, null);

                }
                if (jsonObject.getString("state").equals("failure")) {

                    showToast("登录失败");

                    iApplication.removeAllActivities();
                    gotoNext(LoginActivity.class,null);

                }
                if (jsonObject.getString("state").equals("error")) {

                    showToast("登录失败");

                    iApplication.removeAllActivities();
                    gotoNext(LoginActivity.class,null);

                }
            } catch (JSONException e) {
                // A malformed reply, or one missing state or x_jwt, ends here and is treated as a
                // failed login.
                e.printStackTrace();

                showToast("登录失败");

                iApplication.removeAllActivities();
                gotoNext(LoginActivity.class,null);

            }

        }
    }

    private void saveData() {
        // Seconds since the epoch, e.g. 90500 ms gives 90; loadData uses this as its sort key.
        long sorted_key = System.currentTimeMillis()/1000;

        ContentValues cv = new ContentValues();
        cv.put("sorted_key",sorted_key);
        cv.put("phone_number",iApplication.phoneNumber__);
        cv.put("password",iApplication.password__);

        // A return of -1 from DBUtils.insert is treated as failure and is only logged.
        if (iDBUtils.insert("UserInfo", null, cv) == -1 ) {
            Log.i(Constants.TAG,"UserInfo（表）插入失败");
        } else {
            Log.i(Constants.TAG,"UserInfo（表）插入成功");
        }
    }

    /**
     * 显示 ProgressDialog
     */
    private void showHud(String _msgString) {
        m_pDialog.setTips(_msgString);
        m_pDialog.show();
    }

    /**
     * 消失 ProgressDialog
     */
    private void hideHud() {
        m_pDialog.dismiss();
    }

    /**
     * Only checks that the broadcast carries a data bundle; ticks change nothing on this screen.
     */
    private class CountdownBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }

        }
    }

    private class CountdownFinishedBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = (Bundle) intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }

            // Resetting the count and stopping the timer ends the countdown before the app leaves
            // for LoginActivity.
            countDownNumber = 0;
            stopTimer();

            iApplication.removeAllActivities();
            gotoNext(LoginActivity.class,null);

        }

    }

    /**
     * Creates a task only when none exists, so a call during a running countdown schedules nothing
     * new. The task runs on the Timer's thread and reaches the main thread only through messages
     * to the handler.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }

        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    countDownNumber--;

                    // The first tick comes after 1000 ms and then one comes every 1000 ms. The run
                    // ends when the count passes from 0 to -1.
                    if (countDownNumber == -1) {
                        // Cancels the Timer from inside its own task, so no further tick runs.
                        stopTimer();

                        Message message = new Message();
                        message.what = Constants.WHAT_COUNTDOWN_FINISHED;
                        iBSAccessHandler.sendMessage(message);

                    } else {

                        Message message = new Message();
                        message.what = Constants.WHAT_COUNTDOWN;
                        iBSAccessHandler.sendMessage(message);

                    }
                }
            };

            if(timer != null && timerTask != null) {
                timer.schedule(timerTask, 1000,1000);
            }
        }

    }

    private void stopTimer(){

        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot be scheduled again, so the fields are nulled and startTimer
            // builds new ones.
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

    }

    private void showToast(String _msgString) {
        Toast.makeText(this,_msgString, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the platform dimen status_bar_height by name and returns its size in pixels. If no
     * such resource exists the id is 0, and getDimensionPixelSize throws
     * Resources.NotFoundException.
     */
    public static int getStatusBarHeight(Context _context) {
        Resources resources = _context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    private void goBack(){
        // Takes this activity off the application list and finishes it, reporting RESULT_CANCELED
        // to a caller.
        iApplication.removeSingleActivity(this);

        setResult(RESULT_CANCELED);
        finish();
    }

    private void gotoNext(Class _class, @Nullable ISerializable _iSerializable) {
        // Started from this activity, so unlike the Application version no NEW_TASK flag is set. A
        // null extra is allowed.
        Intent intent = new Intent(SplashActivity.this, _class);
        intent.putExtra("iSerializable", _iSerializable);
        startActivity(intent);
    }

}
