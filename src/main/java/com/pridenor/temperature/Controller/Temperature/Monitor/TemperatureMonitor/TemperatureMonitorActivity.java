/*
 * Drives a screen that scans for Bluetooth temperature devices, connects to one chosen from a
 * list, and shows its battery, temperature, warm-up progress and a high-temperature alarm. The SDK
 * manager posts events to a main-thread Handler, and onReceviceEvent routes each one to a scan,
 * connection, battery or temperature handler. Two java.util.Timer countdowns track search progress
 * (101 ticks of 100 ms) and warm-up progress (301 ticks of 1 s); their tasks only send messages to
 * iBSAccessHandler, while receivers registered in onResume redraw percentages from the shared
 * counters. The alarm threshold and the last alarm time are kept in SQLite tables. The field from
 * decides whether a disconnect closes the screen or only clears it.
 */
package com.pridenor.temperature.Controller.Temperature.Monitor.TemperatureMonitor;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.melnovio.cherosdk.ChMsg;
import com.melnovio.cherosdk.ChSdkManager;
import com.melnovio.cherosdk.bluetooth.ChScanResult;
import com.melnovio.cherosdk.temp.model.ChTempData;
import com.melnovio.cherosdk.temp.model.ChTempStatus;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Constants.Constants;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavLayout;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavRight;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.CustomPopUpDialog.CustomPopUpDialog;
import com.pridenor.temperature.Utils.CustomProgressDialog.CustomProgressDialog;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Its fields are written from three places: the main thread, the SDK handler and the TimerTask
 * threads. So the order of the lifecycle calls below matters.
 */
public class TemperatureMonitorActivity extends BaseActivity implements View.OnClickListener {

    private IApplication iApplication;
    private DBUtils iDBUtils;
    private ISerializable iSerializable__;
    private BSAccessHandler iBSAccessHandler;

    private RelativeLayout reverseRel;
    private RelativeLayout backRel;
    private TextView titletv;

    private RelativeLayout fragmentArea;

    private LinearLayout firstScenelin;
    private LinearLayout gifArea;
    private ImageView gifImageView;
    private ListView listView;

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Search countdown value, set to 100 by startScan and lowered once per tick down to -1. It is
     * not reset by stopTimer, so a paused search can resume from where it stopped.
     */
    private int countDownNumber;

    private Timer heatTimer;
    private TimerTask heatTimerTask;
    /**
     * Warm-up countdown, set to 300 only when startHeatTimer finds no timer and lowered once per
     * second down to -1.
     */
    private int heatCountDownNumber;

    private LinearLayout searchArea;
    private Button searchb;
    private LinearLayout searchingArea;
    private TextView progresstv;

    private LinearLayout secondScenelin;
    private TextView pidtv;
    private TextView batterytv;
    private TextView tipstv;
    private TextView temptv;
    private ImageView imageArea;
    private TextView tipstv__;
    private TextView progressBartv;
    private ProgressBar progressBar;

    /**
     * New receiver objects are built on each onResume, and the same instances are passed to
     * unregisterReceiver in onPause.
     */
    private CountdownBR countdownBR;
    private CountdownFinishedBR countdownFinishedBR;

    private HeatCountdownBR heatCountdownBR;
    private HeatCountdownFinishedBR heatCountdownFinishedBR;

    /**
     * Request code passed to requestPermissions and matched again in doNext.
     */
    final private static int CODE_REQUEST_ACCESS_COARSE_LOCATION = 101;

    /**
     * Mirrors the SDK's scan start, stop and fail messages. The back button and list clicks use it
     * to decide whether stopScan is needed.
     */
    private Boolean isScaning;
    /**
     * Counts searches started on this screen. Once it is above zero, the finished-search receiver
     * labels the button for a repeat search.
     */
    private int tempCount;

    /**
     * "inactive" until the user chooses to end or disconnect. After that it is "active", and the
     * next disconnect event closes the screen instead of clearing the readings.
     */
    private String from;
    /**
     * Device picked from the list. onConnected reads its pid, so it must be set before connect is
     * called.
     */
    private ChScanResult scanResult;
    /**
     * Scan results shown by the adapter, with at most one entry per pid.
     */
    private List<ChScanResult> items = new ArrayList<>();
    private TemperatureMonitorListViewAdapter adapter;
    private Handler mHandler;
    private CustomProgressDialog m_pDialog;
    private CustomPopUpDialog customPopUpDialog;
    /**
     * Alarm threshold read by query as a string. The empty string means no alarm is set; any other
     * value must parse as a float.
     */
    private String monitorTemperature;
    /**
     * True once warm-up has reached 100 %, either by the timer running out or by the open status.
     * While it is set, further close-status readings do not restart the countdown.
     */
    private Boolean isHeatTimerDoneOnce;

    /**
     * True while the alarm dialog is on screen, so repeated high readings do not stack more
     * dialogs.
     */
    private Boolean isVisible;
    /**
     * Looping alarm sound, or null when none is playing.
     */
    private MediaPlayer mediaPlayer;
    private AlertDialog.Builder warningBuilder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.temperature_monitor_layout);
        // The order matters. gConfiguration sets iDBUtils and the default threshold before
        // initAllViews runs query, and it creates the adapter-independent state the views rely on.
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
        // Each receiver listens for one named action. CountdownBR and HeatCountdownBR redraw
        // percentages, and CountdownFinishedBR restores the search button.
        countdownBR = new CountdownBR();
        IntentFilter intentFilter1 = new IntentFilter("service.countdown.broadcast");
        registerReceiver(countdownBR, intentFilter1);
        countdownFinishedBR = new CountdownFinishedBR();
        IntentFilter intentFilter2 = new IntentFilter("service.countdown.finished.broadcast");
        registerReceiver(countdownFinishedBR, intentFilter2);
        heatCountdownBR = new HeatCountdownBR();
        IntentFilter intentFilter3 = new IntentFilter("service.heat.countdown.broadcast");
        registerReceiver(heatCountdownBR, intentFilter3);
        heatCountdownFinishedBR = new HeatCountdownFinishedBR();
        IntentFilter intentFilter4 = new IntentFilter("service.heat.countdown.finished.broadcast");
        registerReceiver(heatCountdownFinishedBR, intentFilter4);
        // A search that onPause stopped goes on counting down from where it stopped.
        if (firstScenelin.getVisibility() == View.VISIBLE && searchingArea.getVisibility() == View.VISIBLE && countDownNumber >= 0) {
            startTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each unregister balances the registration made in onResume. Unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        unregisterReceiver(countdownBR);
        unregisterReceiver(countdownFinishedBR);
        unregisterReceiver(heatCountdownBR);
        unregisterReceiver(heatCountdownFinishedBR);
        // The search counter keeps its value, which lets onResume restart the countdown from the
        // same point.
        stopTimer();
        // stopHeatTimer nulls the timer. The next close-status reading after resuming therefore
        // starts warm-up again from 300 rather than continuing.
        stopHeatTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("体温贴","onDestroy");
        // Drops any countdown messages still queued, so none are handled after the screen is gone.
        iBSAccessHandler.removeCallbacksAndMessages(null);
        ChSdkManager.getInstance().release();
        // A looping alarm still sounding stops with the screen.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Sets up shared services and the SDK link, then puts every flag into its starting state: not
     * scanning, not user-ended, no threshold, warm-up not done and no dialog.
     */
    private void gConfiguration() {
        //init
        iApplication = (IApplication) getApplication();
        iApplication.addActivity(this);
        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        iSerializable__ = (ISerializable) getIntent().getSerializableExtra("iSerializable");
        //init
        tempCount = 0;
        //在 MainThread 中创建，初始化，绑定事件
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onReceviceEvent(msg);
            }
        };
        // From here on, SDK events arrive as Messages on mHandler and reach onReceviceEvent on the
        // main thread.
        ChSdkManager.getInstance().init(mHandler, this.getApplicationContext());
        m_pDialog = CustomProgressDialog.createDialog(this);
        customPopUpDialog = CustomPopUpDialog.createPopUpDialog(this);
        isScaning = false;
        from = "inactive";
        monitorTemperature = "";
        isHeatTimerDoneOnce = false;
        isVisible = false;
    }

    /**
     * Dispatches by msg.what. Scan results and temperature data carry their payload in msg.obj,
     * and a scan failure carries its code in msg.arg1. RSSI and command-result messages are only
     * logged.
     */
    private void onReceviceEvent(Message msg) {
        switch (msg.what) {
            case ChMsg.MSG_SCAN_START:
                Log.i("体温贴", "MSG_SCAN_START");
                onScanStart();
                break;
            case ChMsg.MSG_SCAN_STOP:
                Log.i("体温贴", "MSG_SCAN_STOP");
                onScanStop();
                break;
            case ChMsg.MSG_SCAN_FAIL:
                Log.i("体温贴", "MSG_SCAN_FAIL");
                onScanFail(msg.arg1);
                break;
            case ChMsg.MSG_SCAN_RESULT:
                Log.i("体温贴", "MSG_SCAN_RESULT");
                onScanResult((ChScanResult) msg.obj);
                break;
            case ChMsg.MSG_CONNECTING:
                Log.i("体温贴", "MSG_CONNECTING");
                onConnecting();
                break;
            case ChMsg.MSG_CONNECTED:
                Log.i("体温贴", "MSG_CONNECTED");
                onConnected();
                break;
            case ChMsg.MSG_DISCONNECTED:
                Log.i("体温贴", "MSG_DISCONNECTED");
                onDisconnect();
                break;
            case ChMsg.MSG_RSSI:
                Log.i("体温贴", "MSG_RSSI");
                break;
            case ChMsg.MSG_BATTERY:
                Log.i("体温贴", "MSG_BATTERY");
                onBattery(msg);
                break;
            case ChMsg.MSG_TEMP_DATA:
                Log.i("体温贴", "MSG_TEMP_DATA");
                onTempData(msg);
                break;
            case ChMsg.MSG_TEMP_RESTORE:
                Log.i("体温贴", "MSG_TEMP_RESTORE");
                // Hands the restored reading straight back to the SDK; nothing on screen changes.
                ChSdkManager.getInstance().resetLastTempStatus((ChTempData) msg.obj);
                break;
            case ChMsg.MSG_START_CMD_RESULT:
                Log.i("体温贴", "MSG_START_CMD_RESULT");
                break;
            case ChMsg.MSG_STOP_CMD_RESULT:
                Log.i("体温贴", "MSG_STOP_CMD_RESULT");
                break;
        }
    }

    private void onScanStart(){
        isScaning = true;
    }

    private void onScanStop(){
        isScaning = false;
    }

    /**
     * On the first result, the animation is swapped for the list. A result whose pid is already
     * listed is dropped, so for example a device reporting three times still shows one row, and
     * the first copy is kept.
     */
    private void onScanResult(ChScanResult result) {
        gifArea.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
        if(items.size() == 0){
            items.add(result);
        }else {
            boolean isBefore = false;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).pid.equals(result.pid)) {
                    isBefore = true;
                }
            }
            if (!isBefore) {
                items.add(result);
            }
        }
        // The adapter holds the same list object, so this redraw is enough to show the change.
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the scan flag so the back button does not call stopScan. The search countdown keeps
     * running until its own finish.
     */
    private void onScanFail(int code) {
        isScaning = false;
        Toast.makeText(this, "scan error : " + code, Toast.LENGTH_SHORT).show();
    }

    private void onConnected() {
        // scanResult was set by the list click that started this connection.
        pidtv.setText(scanResult.pid);
        // The rate change is sent before startMonitor, the same order the re-measure path uses.
        ChSdkManager.getInstance().changeToNormalHz();
        ChSdkManager.getInstance().startMonitor();
    }

    private void onConnecting(){
        pidtv.setText("连接中...");
    }

    /**
     * Any disconnect clears the warm-up flag, so the next close-status reading can start a fresh
     * countdown.
     */
    private void onDisconnect() {
        isHeatTimerDoneOnce = false;
        // A disconnect the user asked for (from "active") hides the waiting dialog shown when it
        // was requested, then leaves.
        if(from.equals("active")){
            m_pDialog.dismiss();
            quit();
        }

        // A disconnect the user did not request keeps the screen and puts every reading back to
        // its placeholder, with the warm-up bar at 0.
        if(from.equals("inactive")){
            pidtv.setText("未连接");
            batterytv.setText("--");
            stopHeatTimer();
            tipstv.setText("--");
            temptv.setText("--");
            imageArea.setBackgroundResource(R.drawable.empty);
            tipstv__.setText("--");
            progressBartv.setText("--");
            progressBar.setProgress(0);
        }
    }

    /**
     * msg.obj is an Integer percentage, so for example 85 shows as 85%.
     */
    private void onBattery(Message msg) {
        Integer battery = (Integer) msg.obj;
        batterytv.setText(battery + "%");
    }

    /**
     * Each reading refreshes the tip, the temperature to two decimals, the picture, the
     * instruction and the warm-up bar. Only then is the alarm checked.
     */
    private void onTempData(Message msg) {
        ChTempData tempData = (ChTempData) msg.obj;
        tipstv.setText(getStrForTips(tempData.status, tempData.temp));
        temptv.setText(String.format("%.2f", tempData.temp));
        setImageArea(tempData.status, tempData.temp);
        tipstv__.setText(getInstructionForTips(tempData.status, tempData.temp));
        progressBar(tempData.status);

        // The alarm is checked only for the open status, and only when a threshold was loaded by
        // query.
        if(tempData.status == ChTempStatus.OXTER_OPEN_STATUS){
            if(monitorTemperature.equals("")){
                Log.i("体温贴","没有设置报警温度");
            }else{
                Log.i("体温贴","设置了高温报警温度");

                // The test is strict: with a threshold of "37.5", a reading of 37.52 alarms and
                // 37.50 does not.
                if(Float.valueOf(monitorTemperature)<tempData.temp){
                    // isAlarmAllowed allows one sound and dialog round per 600 s. A false return skips
                    // both.
                    if(isAlarmAllowed()){
                        if (mediaPlayer == null){
                            Log.i("体温贴","mediaPlayer 为空");
                        }
                        // A player that is already playing is released before a new one is
                        // created, so only one looping sound runs at a time.
                        if ((mediaPlayer != null)&&(mediaPlayer.isPlaying())){
                            Log.i("体温贴","mediaPlayer 不为空且正在播放");
                            mediaPlayer.pause();
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        // The sound is restarted on every allowed round, even while an earlier
                        // dialog is still open.
                        mediaPlayer = MediaPlayer.create(this, R.raw.tiwenbaojing);
                        mediaPlayer.setLooping(true);
                        mediaPlayer.start();
                        if (isVisible){
                            Log.i("体温贴","warningBuilder 已弹出过");
                        }
                        if (!isVisible){
                            isVisible = true;
                            Log.i("体温贴","warningBuilder 没有弹出过");
                            warningBuilder = new AlertDialog.Builder(this);
                            // The dialog cannot be cancelled, so its button is the only way out.
                            // That button is the only place isVisible is cleared and, until the
                            // screen is destroyed, the sound stopped.
                            warningBuilder.setCancelable(false);
                            warningBuilder.setTitle("高温警报!!!");

                            warningBuilder.setMessage("检测到当前温度："+String.format("%.2f", tempData.temp)+"度，高于设定的监测温度，请注意！");
                            warningBuilder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isVisible = false;
                                    if ((mediaPlayer != null)&&(mediaPlayer.isPlaying())){    //表示mediaPlayer播放
                                        mediaPlayer.pause();
                                        mediaPlayer.stop();
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }
                                }
                            });
                            warningBuilder.show();
                        }
                    }
                }

            }
        }

    }

    /**
     * Maps the status to a short tip. For the out-of-body status, 31.5 degrees splits the two
     * cases: 31.5 or more gives the failed tip, and for example 30.0 gives the start tip. A status
     * not named here yields null.
     */
    private String getStrForTips(ChTempStatus status, float temp) {
        String tipString = null;
        switch (status) {
            case OUT_BODY_STATUS:
                if (temp >= 31.5f) {
                    tipString = "预热失败";
                }else{
                    tipString = "开始预热";
                }
                break;
            case OXTER_CLOSE_STATUS:
                tipString = "预热中";
                break;
            case OXTER_OPEN_STATUS:
                tipString = "预热完成";
                break;
        }
        return tipString;
    }

    /**
     * Uses the same 31.5 split as getStrForTips, so the picture always agrees with the tip text.
     */
    private void setImageArea(ChTempStatus status, float temp) {
        switch (status) {
            case OUT_BODY_STATUS:
                if (temp >= 31.5f) {
                    imageArea.setBackgroundResource(R.drawable.pre_fail);
                }else{
                    imageArea.setBackgroundResource(R.drawable.pre_heat);
                }
                break;
            case OXTER_CLOSE_STATUS:
                imageArea.setBackgroundResource(R.drawable.heating);
                break;
            case OXTER_OPEN_STATUS:
                imageArea.setBackgroundResource(R.drawable.sleep);
                break;
        }
    }

    /**
     * Longer instruction text, chosen by the same status and 31.5 rules as the tip.
     */
    private String getInstructionForTips(ChTempStatus status, float temp) {
        String tipString = null;
        switch (status) {
            case OUT_BODY_STATUS:
                if (temp >= 31.5f) {
                    tipString = "预热失败，请将体温贴从身上揭下静置温度低于31.5度后再重新开始预热";
                }else{
                    tipString = "请将体温贴按图示方向粘贴至腋窝下然后夹紧手臂，即刻开始预热";
                }
                break;
            case OXTER_CLOSE_STATUS:
                tipString = "预热中，请保持手臂夹紧";
                break;
            case OXTER_OPEN_STATUS:
                tipString = "预热完成，可以自由活动了";
                break;
        }
        return tipString;
    }

    /**
     * Drives the warm-up bar from the status. Out of body resets it, close status runs the
     * countdown, and the first open status forces 100 %.
     */
    private void progressBar(ChTempStatus status) {
        switch (status) {
            case OUT_BODY_STATUS:
                // Leaving the body always clears the done flag, so the next close-status reading
                // starts warm-up from 300 again.
                if(isHeatTimerDoneOnce){
                    isHeatTimerDoneOnce = false;
                }
                stopHeatTimer();
                progressBartv.setText("0%");
                progressBar.setProgress(0);
                break;
            // Called on every close-status reading. startHeatTimer does nothing while a timer
            // exists, so repeated readings do not reset the countdown.
            case OXTER_CLOSE_STATUS:
                if (!isHeatTimerDoneOnce) {
                    startHeatTimer();
                }
                break;
            // Only the first open status after a reset stops the timer and shows 100 %. Later
            // readings leave the bar alone.
            case OXTER_OPEN_STATUS:
                if (!isHeatTimerDoneOnce) {
                    isHeatTimerDoneOnce = true;
                    stopHeatTimer();
                    progressBartv.setText("100%");
                    progressBar.setProgress(100);
                }
                break;
        }
    }

    private void toastToSucc(ChTempStatus status, float temp) {
        switch (status) {
            case OXTER_OPEN_STATUS:
                Log.i("体温贴", "toastToSucc 预热完成");
                ChSdkManager.getInstance().changeToLowerHz();
                ChSdkManager.getInstance().stopMonitor();

                customPopUpDialog.setTv1("温度："+String.format("%.2f", temp)+"度");
                if((temp>34)&&(temp<38)){
                    customPopUpDialog.setTv2("状态：正常") ;
                }else if(temp>=38){
                    customPopUpDialog.setTv2("状态：偏高") ;
                }else {
                    customPopUpDialog.setTv2("状态：未知") ;
                }
                customPopUpDialog.setClickAction("重新测量","结束测量");
                customPopUpDialog.setOnPopUpDialogButtonClickListener(new CustomPopUpDialog.OnPopUpDialogButtonClickListener() {
                    @Override
                    public void b1ButtonClick() {
                        Log.i("体温贴", "重新测量");
                        ChSdkManager.getInstance().changeToNormalHz();
                        ChSdkManager.getInstance().startMonitor();
                    }
                    @Override
                    public void b2ButtonClick() {
                        Log.i("体温贴", "结束测量");
                        from = "active";
                        m_pDialog.show();
                        ChSdkManager.getInstance().disConnect();
                    }
                });
                customPopUpDialog.show();

                break;
            default:
                break;
        }
    }

    /**
     * Builds the title bar with the normal layout and no right-hand item. The shown title is fixed
     * here.
     */
    private void setNav(String title){

        reverseRel = (RelativeLayout) findViewById(R.id.reserveRel);
        MFNavLayout mfNavLayout = new MFNavLayout();
        mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);
        int layout = mfNavLayout.getMfNavLayout();
        MFNavRight mfNavRight = new MFNavRight();
        mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);
        int right = mfNavRight.getMfNavRight();
        layoutMFNav(layout,right,"体温监测");
    }

    private void layoutMFNav(int layout,int right, String title){
        layoutMFNavLayout(layout,right,title);
    }

    /**
     * Inflates the bar into reserveRel and wires its back area to onClick. Nothing is added for
     * any other layout value.
     */
    private void layoutMFNavLayout(int layout, int right, String title){
        if(layout==MFNavLayout.MF_NAV_NORMAL_LAYOUT){
            LayoutInflater mInflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mNavBody = mInflater.inflate(R.layout.mf_nav_normal_layout, null);
            reverseRel.addView(mNavBody);
            backRel = (RelativeLayout) reverseRel.findViewById(R.id.backRel);
            backRel.setVisibility(View.VISIBLE);
            backRel.setClickable(true);
            backRel.setOnClickListener(this);
            titletv = (TextView) reverseRel.findViewById(R.id.titletv);
            titletv.setText(title);
            layoutMFNavRight(right);
        }
    }

    private void layoutMFNavRight(int type){
        switch (type){
            case MFNavRight.MF_NAV_RIGHT_NONE:
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            // Back first stops any scan. It then picks by connection and monitoring state: ask to
            // end monitoring, ask to disconnect, or leave straight away.
            case R.id.backRel:
                if (isScaning){
                    Log.i("体温贴", "正在扫描，关闭扫描...");
                    ChSdkManager.getInstance().stopScan();
                } else {
                    Log.i("体温贴", "不在扫描");
                }
                // Connected and monitoring: ending lowers the rate, stops monitoring and
                // disconnects. The screen then closes through onDisconnect, because from becomes
                // "active".
                if (ChSdkManager.getInstance().isConnected() && ChSdkManager.getInstance().isMonitoring()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("当前测量未完成!!!");
                    builder.setMessage("确定结束当前测量吗？");
                    builder.setNegativeButton("继续测量", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("体温贴", "继续测量");
                        }
                    });
                    builder.setPositiveButton("结束测量", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("体温贴", "结束测量");
                            from = "active";
                            m_pDialog.show();
                            ChSdkManager.getInstance().changeToLowerHz();
                            ChSdkManager.getInstance().stopMonitor();
                            ChSdkManager.getInstance().disConnect();
                        }
                    });
                    builder.show();

                } else if (ChSdkManager.getInstance().isConnected() && !ChSdkManager.getInstance().isMonitoring()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("设备已连接!!!");
                    builder.setMessage("确定断开当前连接吗？");
                    builder.setNegativeButton("不断开", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("体温贴", "不断开");
                        }
                    });
                    builder.setPositiveButton("断开连接", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i("体温贴", "断开连接");
                            from = "active";
                            m_pDialog.show();
                            ChSdkManager.getInstance().changeToLowerHz();
                            ChSdkManager.getInstance().disConnect();
                        }
                    });
                    builder.show();

                } else if(!ChSdkManager.getInstance().isConnected() && !ChSdkManager.getInstance().isMonitoring()) {
                    Log.i("体温贴", "未连接...");
                    quit();
                }else{
                    Log.i("体温贴", "其它");
                    quit();
                }
                break;
            case R.id.searchb:
                // getDefaultAdapter returns null on hardware without Bluetooth. A present but
                // switched-off adapter only gets a toast, and no scan starts.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(bluetoothAdapter == null){
                    Toast.makeText(this, "不支持蓝牙连接", Toast.LENGTH_SHORT).show();
                }
                if (bluetoothAdapter != null){
                    if (bluetoothAdapter.isEnabled()){
                        checkLocationPermisson();
                    } else {
                        Toast.makeText(this, "请先开启蓝牙", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * From API 23 the location permission is checked at runtime. If it is missing, the scan waits
     * for onRequestPermissionsResult. Earlier versions grant it at install and scan at once.
     */
    private void checkLocationPermisson(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkResult = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (checkResult != PackageManager.PERMISSION_GRANTED) {
                Log.i("体温贴","没有 ACCESS_COARSE_LOCATION 权限");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, CODE_REQUEST_ACCESS_COARSE_LOCATION);
            }else{
                Log.i("体温贴","有 ACCESS_COARSE_LOCATION 权限");
                startScan();
            }
        }else{
            startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode,grantResults);
    }

    private void doNext(int requestCode, int[] grantResults) {
        if (requestCode == CODE_REQUEST_ACCESS_COARSE_LOCATION){
            // An empty result array, as when the request is interrupted, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this, "PERMISSION_GRANTED！", Toast.LENGTH_SHORT).show();
                startScan();
            }
            else{
                denyPermission();
            }
        }
    }

    private void denyPermission() {
        Toast.makeText(this, "搜索 BLE 设备需要定位！", Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches to the searching view with an empty list and a disabled button, resets the
     * countdown to 100, and only then asks the SDK to scan.
     */
    private void startScan(){
        // Raising the count makes the button read as a repeat search once this search finishes.
        tempCount++;
        firstScenelin.setVisibility(View.VISIBLE);
        gifArea.setVisibility(View.VISIBLE);
        listView.setVisibility(View.INVISIBLE);
        items.clear();
        adapter.notifyDataSetChanged();
        searchArea.setVisibility(View.INVISIBLE);
        searchb.setText("");
        searchb.setClickable(false);
        searchingArea.setVisibility(View.VISIBLE);
        progresstv.setText("搜索中...0%");
        secondScenelin.setVisibility(View.INVISIBLE);
        // Setting the counter here, rather than in startTimer, is what separates a fresh search
        // from one resumed by onResume.
        countDownNumber = 100;
        startTimer();

        // The argument is passed to the SDK exactly as given.
        ChSdkManager.getInstance().startScan(-1L);
    }

    /**
     * Creates the timer and task only if they are missing, so a second call while running changes
     * nothing. The task runs on the Timer's own thread and only sends messages to
     * iBSAccessHandler.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Starting from 100, ticks 1 to 100 send WHAT_COUNTDOWN. Tick 101 reaches -1,
                    // stops the timer and sends WHAT_COUNTDOWN_FINISHED.
                    countDownNumber--;
                    if (countDownNumber == -1) {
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

            if (timer != null && timerTask != null) {
                // First tick after 1000 ms, then every 100 ms, so the finish comes about 1000 +
                // 100 × 100 = 11000 ms after start.
                timer.schedule(timerTask, 1000, 100);
            }
        }
    }

    /**
     * Timer.cancel stops further runs. Nulling both fields lets the next startTimer build fresh
     * ones, since a cancelled Timer cannot be reused.
     */
    private void stopTimer() {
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
     * The counter resets to 300 only when no timer exists, so repeated calls during warm-up keep
     * the running count.
     */
    private void startHeatTimer() {
        if (heatTimer == null) {
            heatCountDownNumber = 300;
            heatTimer = new Timer();
        }
        if (heatTimerTask == null) {
            heatTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Ticks 1 to 300 send WHAT_HEAT_COUNTDOWN. Tick 301 reaches -1, marks warm-up
                    // done before stopping, and sends WHAT_HEAT_COUNTDOWN_FINISHED.
                    heatCountDownNumber--;
                    if (heatCountDownNumber == -1) {
                        isHeatTimerDoneOnce = true;
                        stopHeatTimer();
                        Message message = new Message();
                        message.what = Constants.WHAT_HEAT_COUNTDOWN_FINISHED;
                        iBSAccessHandler.sendMessage(message);
                    } else {
                        Message message = new Message();
                        message.what = Constants.WHAT_HEAT_COUNTDOWN;
                        iBSAccessHandler.sendMessage(message);
                    }
                }
            };

            if (heatTimer != null && heatTimerTask != null) {
                // One tick per second after a 1 s delay, so warm-up runs about 301 s.
                heatTimer.schedule(heatTimerTask, 1000, 1000);
            }
        }
    }

    /**
     * Also called from the timer's own task. Nulling heatTimer is what makes HeatCountdownBR
     * ignore late ticks.
     */
    private void stopHeatTimer() {
        if (heatTimer != null) {
            heatTimer.cancel();
            heatTimer = null;
        }
        if (heatTimerTask != null) {
            heatTimerTask.cancel();
            heatTimerTask = null;
        }
    }

    /**
     * Runs query first, so the alarm threshold is known before any reading arrives. It then finds
     * every view and leaves only the search button showing.
     */
    private void initAllViews() {
        query();
        fragmentArea = (RelativeLayout) findViewById(R.id.fragmentArea);
        firstScenelin = (LinearLayout) findViewById(R.id.firstScenelin);
        gifArea = (LinearLayout) findViewById(R.id.gifArea);
        gifImageView = (ImageView) findViewById(R.id.gifImageView);
        items.clear();
        listView = (ListView) findViewById(R.id.listView);
        // Width is scaled by 252/692 after removing 40 dp. For example, 1080 px wide at density 3
        // gives (1080 − 120) × 252 / 692 = 349 px. The multiplication comes before the division so
        // integer math keeps the precision.
        int listItemViewWidth = (getScreenWidth(this) - dip2px(this, 40)) * 252 / 692;
        adapter = new TemperatureMonitorListViewAdapter(this, items, listItemViewWidth);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopTimer();
                if(isScaning) ChSdkManager.getInstance().stopScan();
                scanResult = items.get(position);
                firstScenelin.setVisibility(View.INVISIBLE);
                secondScenelin.setVisibility(View.VISIBLE);
                ChSdkManager.getInstance().connect(scanResult);
            }
        });
        searchArea = (LinearLayout) findViewById(R.id.searchArea);
        searchb = (Button) findViewById(R.id.searchb);
        searchingArea = (LinearLayout) findViewById(R.id.searchingArea);
        progresstv = (TextView) findViewById(R.id.progresstv);
        secondScenelin = (LinearLayout) findViewById(R.id.secondScenelin);
        pidtv = (TextView) findViewById(R.id.pidtv);
        batterytv = (TextView) findViewById(R.id.batterytv);
        tipstv = (TextView) findViewById(R.id.tipstv);
        temptv = (TextView) findViewById(R.id.temptv);

        imageArea = (ImageView) findViewById(R.id.imageArea);
        // The image is square, sized to the smaller of the free width and height
        int imageAreaWidth = getScreenWidth(this)-dip2px(this,45+45);
        // For example, 1080 × 2160 px at density 3 gives width 1080 − 270 = 810 and height 2160 −
        // 354 − 978 = 828. The height is larger, so the image becomes 810 × 810.
        int imageAreaHeight = getScreenHeight(this)-dip2px(this,59+59)-dip2px(this,320+4+1+1);
        if(imageAreaHeight>=imageAreaWidth){
            ViewGroup.LayoutParams layoutParams = imageArea.getLayoutParams();
            layoutParams.width = imageAreaWidth;
            layoutParams.height = imageAreaWidth;
            imageArea.setLayoutParams(layoutParams);
        }else{
            ViewGroup.LayoutParams layoutParams = imageArea.getLayoutParams();
            layoutParams.width = imageAreaHeight;
            layoutParams.height = imageAreaHeight;
            imageArea.setLayoutParams(layoutParams);
        }

        tipstv__ = (TextView) findViewById(R.id.tipstv__);
        progressBartv = (TextView) findViewById(R.id.progressBartv);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        firstScenelin.setVisibility(View.VISIBLE);
        gifArea.setVisibility(View.VISIBLE);
        Glide.with(this).load(R.drawable.temp_gif).into(gifImageView);
        listView.setVisibility(View.INVISIBLE);
        searchArea.setVisibility(View.VISIBLE);
        // tempCount is always 0 when called from onCreate, so the first label shows here.
        if (tempCount == 0) searchb.setText("搜索设备");
        if (tempCount != 0) searchb.setText("重新搜索");
        searchb.setClickable(true);
        searchb.setOnClickListener(this);
        searchingArea.setVisibility(View.INVISIBLE);
        progresstv.setText("");
        secondScenelin.setVisibility(View.INVISIBLE);
    }

    private void refreshData() {
        loadData();
    }

    private void loadData() {

    }

    /**
     * Sets the cancelled result and hands the activity to the application's removeSingleActivity.
     */
    private void quit() {
        setResult(RESULT_CANCELED);
        iApplication.removeSingleActivity(this);
    }

    /**
     * Reads the display metrics through WindowManager each time it is called.
     */
    private int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    private int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive values; for example,
     * 15 dp at density 1.5 gives 22.5 + 0.5 = 23.
     */
    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Reads monitor_temperature from the first Temperature row whose phone_number is "123". With
     * no row, monitorTemperature keeps the empty value set in gConfiguration.
     */
    private void query(){
        iDBUtils.openSQLiteDatabase(this);
        String selections = "phone_number"+"="+"?";
        String selectionargs[] = {"123"};
        Cursor cursor = iDBUtils.rawQuery("select * from Temperature where "+selections, selectionargs);
        if(cursor.moveToFirst()){
            monitorTemperature = cursor.getString(cursor.getColumnIndex("monitor_temperature"));
        }
        cursor.close();
        iDBUtils.closeSQLiteDatabase();
    }

    // Returns true when an alarm may sound: no alarm yet, or the last one is more than 600 s old
    private boolean isAlarmAllowed(){
        // Decides from the AlarmTimestamp row for phone_number "123", and records the current time
        // in seconds whenever it allows an alarm.
        iDBUtils.openSQLiteDatabase(this);
        String selections = "phone_number"+"="+"?";
        String selectionargs[] = {"123"};
        Cursor cursor = iDBUtils.rawQuery("select * from AlarmTimestamp where "+selections, selectionargs);
        // No row yet: a row stamped with the current time is inserted and the alarm is allowed. If
        // the insert fails it is only logged, and the answer is still true.
        if(cursor.getCount()==0){
            ContentValues values = new ContentValues();
            values.put("phone_number", "123");
            values.put("email", "user@mail.example");
            values.put("pre_alarm_timestamp", new Long(System.currentTimeMillis()/1000).intValue());
            long result = iDBUtils.insert("AlarmTimestamp", null, values);
            if(result == -1){
                Log.i("体温贴","AlarmTimestamp（表）插入失败");
            }else{
                Log.i("体温贴","AlarmTimestamp（表）插入成功");
            }
            cursor.close();
            iDBUtils.closeSQLiteDatabase();
            return true;
        }else if(cursor.getCount()==1){
            if (cursor.moveToFirst()) {
                int timestampAlarm = cursor.getInt(cursor.getColumnIndex("pre_alarm_timestamp"));
                int timestampNow = new Long(System.currentTimeMillis()/1000).intValue();
                // More than 600 s is required. With the last alarm at 1000 and now at 1601 the gap
                // is 601, so the stamp is updated and the alarm sounds; at 1600 it does not.
                if(timestampNow-timestampAlarm>600){
                    ContentValues values = new ContentValues();
                    values.put("email", "user@mail.example");
                    values.put("pre_alarm_timestamp", System.currentTimeMillis()/1000);
                    String whereClause = "phone_number = ?";
                    String[] whereArgs = {"123"};
                    int result = iDBUtils.update("AlarmTimestamp", values, whereClause, whereArgs);
                    if(result == 1){
                        Log.i("体温贴","AlarmTimestamp（表）更新成功");
                    }else{
                        Log.i("体温贴","AlarmTimestamp（表）更新失败");
                    }
                    cursor.close();
                    iDBUtils.closeSQLiteDatabase();
                    return true;
                }else{
                    cursor.close();
                    iDBUtils.closeSQLiteDatabase();
                    return false;
                }
            }else{
                cursor.close();
                iDBUtils.closeSQLiteDatabase();
                return false;
            }
        }else{
            cursor.close();
            iDBUtils.closeSQLiteDatabase();
            return false;
        }

    }

    /**
     * Ignores broadcasts without a "data" bundle. The percent comes from the shared counter, not
     * the intent: with countDownNumber at 37 the text reads 63%.
     */
    private class CountdownBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = intent.getExtras();
            Bundle data = (Bundle) bundle.get("data");
            if(data == null){
                return;
            }
            int progress = 100 - countDownNumber;
            progresstv.setText("搜索中..."+String.valueOf(progress) + "%");
        }
    }

    private class CountdownFinishedBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = intent.getExtras();
            Bundle data = (Bundle) bundle.get("data");
            if(data == null){
                return;
            }
            // Brings back the search button and stops the SDK scan. The list of devices already
            // found stays on screen.
            searchArea.setVisibility(View.VISIBLE);
            if (tempCount == 0) searchb.setText("搜索设备");
            if (tempCount != 0) searchb.setText("重新搜索");
            searchb.setClickable(true);
            searchb.setOnClickListener(TemperatureMonitorActivity.this);
            searchingArea.setVisibility(View.INVISIBLE);
            progresstv.setText("");
            ChSdkManager.getInstance().stopScan();
        }
    }

    /**
     * Ignores broadcasts without a "data" bundle. It also returns early once the heat timer has
     * been stopped.
     */
    private class HeatCountdownBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = intent.getExtras();
            Bundle data = (Bundle) bundle.get("data");
            // A tick sent just before the countdown stopped must not overwrite the 100 % or 0 %.
            if(data == null || heatTimer == null){
                return;
            }
            // 300 ticks map to 100 %, rounded up
            int progress = (300-heatCountDownNumber)/3;
            int rmn = (300-heatCountDownNumber)%3;
            // With the remainder added as one more point, 299 left gives 0 + 1 = 1 %, 150 left
            // gives 50 %, and 0 left gives 100 %.
            if(rmn==0);else progress = progress+1;
            progressBartv.setText(String.valueOf(progress)+"%");
            progressBar.setProgress(progress);
        }
    }

    private class HeatCountdownFinishedBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            Bundle bundle = intent.getExtras();
            Bundle data = (Bundle) bundle.get("data");
            if(data == null){
                return;
            }
        }
    }

}
