/*
 * Shows a high-temperature alert screen: the reading passed in the launching intent is displayed
 * as text and as one of a series of red images chosen in tenth-of-a-degree steps. Leaving by the
 * remind-later button, by the picker popup's confirm button or by Back goes through dismissAlarm,
 * which stops the shared player in IApplication and writes the current time to RemindLaterPre, but
 * only while isRingTone is set. The two buttons also store a remind-later choice in the
 * RemindLater table, keyed by phone number, and the popup reads that row to preselect its wheel.
 * onCreate must run gConfiguration before initAllViews, because the views read the intent's
 * temperature.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.TempWarning;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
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

import java.text.SimpleDateFormat;
import java.util.Date;

public class TempWarningActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, PopupWindow.OnDismissListener {

    private IApplication iApplication;
    private BSAccessHandler iBSAccessHandler;
    private DBUtils iDBUtils;
    private ISerializable iSerializable__;

    private RelativeLayout reverseRel;
    private View mfNavTop;
    private ImageView backImageView;
    private RelativeLayout backRel;
    private TextView titletv;
    private RelativeLayout rightRel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temp_warning_layout);
        gConfiguration();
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
        // Drops any messages still pending on the main-looper handler, so none are delivered to
        // this activity after it is destroyed.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // Back also silences the alarm and records the dismissal time, but it leaves the stored
        // remind-later choice unchanged.
        dismissAlarm();
        goBack();
    }

    /**
     * Registers the activity in the application's list, which goBack later removes it from. Also
     * creates the handler and the progress dialog, and reads the ISerializable extra under
     * "iSerializable", the same key gotoNext writes. Both remind-later fields start empty.
     */
    private void gConfiguration() {
        iApplication = (IApplication) getApplication();
        iApplication.addActivity(this);
        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        iSerializable__ = (ISerializable) getIntent().getSerializableExtra("iSerializable");
        m_pDialog = CustomProgressDialog.createDialog(this);
        tempRemindLater = "";
        remindLater = tempRemindLater;
    }

    /**
     * Builds a normal navigation bar with no right-side control. reverseRel must be looked up
     * here, before layoutMFNavLayout adds views to it.
     */
    private void setNav(String titleString) {
        reverseRel = (RelativeLayout) findViewById(R.id.reserveRel);

        int mfNavLayout, mfNavRight;

        MFNavLayout i_mfNavLayout = new MFNavLayout();
        i_mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);
        mfNavLayout = i_mfNavLayout.getMfNavLayout();

        MFNavRight i_mfNavRight = new MFNavRight();
        i_mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);
        mfNavRight = i_mfNavRight.getMfNavRight();

        layoutMFNav(mfNavLayout, mfNavRight, "");
    }
    private void layoutMFNav(int mfNavLayout, int mfNavRight, String titleString) {
        layoutMFNavLayout(mfNavLayout, mfNavRight, titleString);
    }

    private void layoutMFNavRight(int mfNavRight) {}

    /**
     * Handles only the normal layout; any other value leaves the container untouched. The inflated
     * bar gets a spacer sized to the status bar, a clickable back area and a hidden, unclickable
     * right area.
     */
    private void layoutMFNavLayout(int mfNavLayout, int mfNavRight, String titleString) {
        if (mfNavLayout == MFNavLayout.MF_NAV_NORMAL_LAYOUT) {
            LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.mf_nav_normal_layout, null);
            reverseRel.addView(v);
            reverseRel.setVisibility(View.VISIBLE);

            backImageView = (ImageView) reverseRel.findViewById(R.id.backImageView);
            backImageView.setBackgroundResource(R.drawable.mfnav_back);

            mfNavTop = (View) reverseRel.findViewById(R.id.mfNavTop);
            ViewGroup.LayoutParams params = mfNavTop.getLayoutParams();
            params.height = getStatusBarHeight(this);
            mfNavTop.setLayoutParams(params);

            backRel = (RelativeLayout) reverseRel.findViewById(R.id.backRel);
            backRel.setVisibility(View.VISIBLE);
            backRel.setClickable(true);
            backRel.setOnClickListener(this);

            titletv = (TextView) reverseRel.findViewById(R.id.titletv);
            titletv.setText(titleString);

            rightRel = (RelativeLayout) reverseRel.findViewById(R.id.rightRel);
            rightRel.setVisibility(View.INVISIBLE);
            rightRel.setClickable(false);

            layoutMFNavRight(mfNavRight);
        }
    }

    private View reverseTop666;
    private ImageView imageV;
    private TextView currTemptv;
    private Button remindLaterb;
    private TextView remindLatertv;
    /**
     * Pads the top by the status bar height, wires both remind-later controls to onClick, and
     * shows the intent's temperature as an image and as text such as "38.2°C".
     */
    private void initAllViews() {
        reverseTop666 = (View) findViewById(R.id.reverseTop666);
        ViewGroup.LayoutParams params = reverseTop666.getLayoutParams();
        params.height = getStatusBarHeight(this);
        reverseTop666.setLayoutParams(params);

        imageV = (ImageView) findViewById(R.id.imageV);
        currTemptv = (TextView) findViewById(R.id.currTemptv);

        remindLaterb = (Button) findViewById(R.id.remindLaterb);
        remindLaterb.setOnClickListener(this);

        remindLatertv = (TextView) findViewById(R.id.remindLatertv);
        remindLatertv.setOnClickListener(this);

        int highImagePathId = getHighImagePathByTemp(iSerializable__.temperature);
        imageV.setImageResource(highImagePathId);
        currTemptv.setText(String.valueOf(iSerializable__.temperature) + "°C");
    }
    /**
     * Maps a Celsius reading to a drawable. Below 34.0 gives red370 and above 40.0 gives red999.
     * From 34.0 to 40.0 inclusive the reading is matched in tenths, and red370 is used for any
     * tenth without its own case.
     */
    private int getHighImagePathByTemp(double temperature) {
        int highImageId = R.drawable.red370;
        if (temperature < 34.0) {
            return highImageId;
        } else if (temperature > 40.0) {
            return R.drawable.red999;
        } else {
            // temperature in tenths of a degree, e.g. 37.5 -> 375
            int iTemperature = new Double(temperature * 10.0).intValue();
            // intValue truncates: 38.25 becomes 382 and picks red382, while 36.5 becomes 365, has
            // no case and keeps red370. Exactly 40.0 is not above 40.0, so it reaches case 400.
            switch (iTemperature) {
                case 371:
                    highImageId = R.drawable.red371;
                    break;
                case 372:
                    highImageId = R.drawable.red372;
                    break;
                case 373:
                    highImageId = R.drawable.red373;
                    break;
                case 374:
                    highImageId = R.drawable.red374;
                    break;
                case 375:
                    highImageId = R.drawable.red375;
                    break;
                case 376:
                    highImageId = R.drawable.red376;
                    break;
                case 377:
                    highImageId = R.drawable.red377;
                    break;
                case 378:
                    highImageId = R.drawable.red378;
                    break;
                case 379:
                    highImageId = R.drawable.red379;
                    break;
                case 380:
                    highImageId = R.drawable.red380;
                    break;
                case 381:
                    highImageId = R.drawable.red381;
                    break;
                case 382:
                    highImageId = R.drawable.red382;
                    break;
                case 383:
                    highImageId = R.drawable.red383;
                    break;
                case 384:
                    highImageId = R.drawable.red384;
                    break;
                case 385:
                    highImageId = R.drawable.red385;
                    break;
                case 386:
                    highImageId = R.drawable.red386;
                    break;
                case 387:
                    highImageId = R.drawable.red387;
                    break;
                case 388:
                    highImageId = R.drawable.red388;
                    break;
                case 389:
                    highImageId = R.drawable.red389;
                    break;
                case 390:
                    highImageId = R.drawable.red390;
                    break;
                case 391:
                    highImageId = R.drawable.red391;
                    break;
                case 392:
                    highImageId = R.drawable.red392;
                    break;
                case 393:
                    highImageId = R.drawable.red393;
                    break;
                case 394:
                    highImageId = R.drawable.red394;
                    break;
                case 395:
                    highImageId = R.drawable.red395;
                    break;
                case 396:
                    highImageId = R.drawable.red396;
                    break;
                case 397:
                    highImageId = R.drawable.red397;
                    break;
                case 398:
                    highImageId = R.drawable.red398;
                    break;
                case 399:
                    highImageId = R.drawable.red399;
                    break;
                case 400:
                    highImageId = R.drawable.red400;
                    break;
            }

            return highImageId;

        }
    }

    private void loadData() {}

    private void refreshData() {
        loadData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The button skips the picker and stores the first list label, "15秒", then silences
            // the alarm and leaves.
            case R.id.remindLaterb:
                tempRemindLater = "15秒";
                remindLater = tempRemindLater;
                saveRemindLater();
                dismissAlarm();
                goBack();
                break;

            case R.id.remindLatertv:
                // The text opens the picker popup instead of leaving the screen.
                showNoneEffect(v);
                break;

        }
    }

    private PopupWindow popupWindow;
    private TextView tipstv;
    private NumberPicker numberPicker;
    /**
     * Picker value v (1 to 7) displays remindLaterList[v - 1], and these same strings are what
     * RemindLater stores.
     */
    private String[] remindLaterList = new String[]{"15秒", "5分钟", "10分钟", "15分钟", "20分钟", "30分钟", "60分钟"};
    private Button configb;
    /**
     * tempRemindLater follows the wheel's current pick; remindLater is the value saveRemindLater
     * writes, and it is copied from tempRemindLater on confirm.
     */
    private String tempRemindLater;
    private String remindLater;
    /**
     * Clears both fields and reloads the stored choice for this phone number, then shows a bottom
     * popup whose wheel starts on that choice.
     */
    private void showNoneEffect(View mView) {
        tempRemindLater = "";
        remindLater = tempRemindLater;

        queryRemindLater();

        LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater1.inflate(R.layout.g_pw_layout, null, false);
        this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setTouchable(true);
        this.popupWindow.setTouchInterceptor(this);
        this.popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_clear_style));

        tipstv = (TextView) popupView.findViewById(R.id.tipstv);
        tipstv.setText("设置不再提醒时间");

        numberPicker = (NumberPicker) popupView.findViewById(R.id.numberPicker);
        numberPicker.setDisplayedValues(remindLaterList);
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(remindLaterList.length);

        // Maps the stored label to a wheel position: "10分钟" starts at 3, and an empty or
        // unrecognized value starts at 1.
        if (remindLater.equals("")) {
            numberPicker.setValue(1);
        } else if (remindLater.equals("15秒")) {
            numberPicker.setValue(1);
        } else if (remindLater.equals("5分钟")) {
            numberPicker.setValue(2);
        } else if (remindLater.equals("10分钟")) {
            numberPicker.setValue(3);
        } else if (remindLater.equals("15分钟")) {
            numberPicker.setValue(4);
        } else if (remindLater.equals("20分钟")) {
            numberPicker.setValue(5);
        } else if (remindLater.equals("30分钟")) {
            numberPicker.setValue(6);
        } else if (remindLater.equals("60分钟")) {
            numberPicker.setValue(7);
        } else {
            numberPicker.setValue(1);
        }

        // With wrapping off, the wheel stops at 7 instead of running on to 1.
        numberPicker.setWrapSelectorWheel(false);

        // Blocking descendant focus keeps the wheel's inner edit field from taking focus and
        // opening the keyboard.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.i("体温贴", remindLaterList[oldVal - 1] + " - " + remindLaterList[newVal - 1]);
                // Values are 1-based, so newVal 2 stores remindLaterList[1].
                tempRemindLater = remindLaterList[newVal - 1];
            }
        });

        configb = (Button) popupView.findViewById(R.id.configb);
        configb.setText("确定");
        configb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first lets onDismiss restore the window alpha before the activity
                // finishes.
                popupWindow.dismiss();
                // If the wheel never moved, tempRemindLater still holds the value read by
                // queryRemindLater. It is empty only when no row exists, and the first label is
                // then used.
                if (tempRemindLater.equals("")) {
                    tempRemindLater = remindLaterList[0];
                }
                remindLater = tempRemindLater;
                saveRemindLater();
                dismissAlarm();
                goBack();
                showToast("设置成功");
            }
        });

        // Must follow the popup's creation, because addBackground registers the dismiss listener
        // on it.
        addBackground();
        this.popupWindow.setAnimationStyle(R.style.pwAnim);
        this.popupWindow.showAtLocation(mView, Gravity.BOTTOM, 0, 0);
    }
    /**
     * Returning false lets every touch through to the popup's normal handling.
     */
    public boolean onTouch(View v, MotionEvent event) {return false;}
    /**
     * Dims the activity window to 70% opacity while the popup shows; onDismiss sets it back to
     * full.
     */
    private void addBackground() {
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = 0.7f;
        this.getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(this);
    }
    @Override
    public void onDismiss() {
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.alpha = 1f;
        this.getWindow().setAttributes(lp);
    }

    /**
     * Loads the remind_later column of the first row for the current phone number into both
     * fields. With no row, the fields keep their earlier values.
     */
    private void queryRemindLater() {
        Cursor cursor = iDBUtils.rawQuery("select * from RemindLater where phone_number = ?", new String[]{iApplication.phoneNumber__});
        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "RemindLater 表无数据");
        }
        if (cursor.moveToFirst()) {
            Log.i("体温贴", "RemindLater 表有数据");
            @SuppressLint("Range") String remind_later = cursor.getString(cursor.getColumnIndex("remind_later"));
            Log.i("体温贴", "warning_temp " + remind_later);
            tempRemindLater = remind_later;
            remindLater = tempRemindLater;
        }
        cursor.close();
    }
    /**
     * Writes remindLater for the current phone number: it inserts when no row exists, updates when
     * exactly one exists, and writes nothing when more rows match. Failures are only logged.
     */
    private void saveRemindLater() {
        Cursor cursor = iDBUtils.rawQuery("select * from RemindLater where phone_number = ?", new String[]{iApplication.phoneNumber__});
        if (cursor.getCount() == 0) {
            ContentValues cv = new ContentValues();
            cv.put("phone_number", iApplication.phoneNumber__);
            cv.put("remind_later", remindLater);
            long rowId = iDBUtils.insert("RemindLater", null, cv);
            if (rowId == -1) {
                Log.i("体温贴", "RemindLater（表）插入失败");
            } else {
                Log.i("体温贴", "RemindLater（表）插入成功");
            }
        } else if (cursor.getCount() == 1) {
            ContentValues cv = new ContentValues();
            cv.put("remind_later", remindLater);
            String where = "phone_number = ?";
            String[] where_args = new String[]{iApplication.phoneNumber__};
            int updatedRows = iDBUtils.update("RemindLater", cv, where, where_args);
            if (updatedRows == 1) {
                Log.i("体温贴", "RemindLater（表）更新成功");
            } else {
                Log.i("体温贴", "RemindLater（表）更新失败");
            }
        }
        cursor.close();
    }
    /**
     * Acts only while IApplication.isRingTone is set, and clears the flag first, so a second call
     * does nothing. The shared player is stopped, released and nulled only if it is playing, but
     * the dismissal time is recorded in either case.
     */
    private void dismissAlarm() {
        if (iApplication.isRingTone) {
            Log.i("体温贴", "报警铃声");
            iApplication.isRingTone = false;
            if (iApplication.mediaPlayer != null && iApplication.mediaPlayer.isPlaying()) {
                Log.i("体温贴", "@@@mediaPlayer 不为空且正在播放");
                iApplication.mediaPlayer.pause();
                iApplication.mediaPlayer.stop();
                iApplication.mediaPlayer.release();
                iApplication.mediaPlayer = null;
            }
            Date date = new Date();
            // Seconds since the epoch, which is the value stored in RemindLaterPre.pre.
            long now_ = System.currentTimeMillis() / 1000;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String nowDate = formatter.format(date);
            double currTemp = 0;
            updateRemindLaterPre(date, now_, nowDate, currTemp);
        }
    }
    /**
     * Writes only the timestamp. It updates an existing row for this phone number and never
     * inserts one, so with no row the count is 0 and a failure is logged.
     */
    private void updateRemindLaterPre(Date date, long timestamp, String nowDate, double currTemp) {
        ContentValues cv = new ContentValues();
        cv.put("pre", timestamp);
        String where = "phone_number = ?";
        String[] where_args = new String[]{iApplication.phoneNumber__};
        int updatedRows = iDBUtils.update("RemindLaterPre", cv, where, where_args);
        if (updatedRows == 1) {
            Log.i("体温贴", "RemindLaterPre（表）更新成功");
        } else {
            Log.i("体温贴", "RemindLaterPre（表）更新失败");
        }
    }

    private CustomProgressDialog m_pDialog;
    /**
     * m_pDialog is created in gConfiguration, so these helpers work only after onCreate.
     */
    private void showHud(String Tips) {
        m_pDialog.setTips(Tips);
        m_pDialog.show();
    }
    private void hideHud() {
        m_pDialog.dismiss();
    }

    private void showToast(String toastMessage) {
        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels, which sizes the spacer views at
     * the top of the screen.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Removes the activity from the application's list and reports RESULT_CANCELED to any caller
     * waiting for a result.
     */
    private void goBack() {
        iApplication.removeSingleActivity(this);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Passes the ISerializable under the key that gConfiguration reads.
     */
    private void gotoNext(Class gotoClass, @Nullable ISerializable iSerializable) {
        Intent _Intent = new Intent(TempWarningActivity.this, gotoClass);
        _Intent.putExtra("iSerializable", iSerializable);
        startActivity(_Intent);
    }
}
