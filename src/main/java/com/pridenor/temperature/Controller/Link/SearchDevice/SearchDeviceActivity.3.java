package com.pridenor.temperature.Controller.Link.SearchDevice;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.clj.fastble.BleManager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavLayout;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavRight;
import com.pridenor.temperature.Controller.Common.MFSwipeRefreshLayout.MFSwipeRefreshLayout;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records.RecordsPopupDialog;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone.RingToneItemData;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.CustomProgressDialog.CustomProgressDialog;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists devices in a pull-to-refresh list. After a QR scan from the monitoring flow, it connects
 * over BLE to the address encoded in the code. It also handles clicks, list item taps, touches and
 * popup dismissal.
 */
public class SearchDeviceActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener , View.OnTouchListener, PopupWindow.OnDismissListener{

    private LocationManager locationManager;
    private double latitude, longitude;

    private ISerializable iSerializable__ = null;
    private IApplication iApplication = null;
    private BSAccessHandler iBSAccessHandler = null;
    private CustomProgressDialog m_pDialog = null;
    private RecordsPopupDialog recordsPopupDialog = null;

    private List<SearchDeviceItemData> items = new ArrayList<SearchDeviceItemData>();
    private MFSwipeRefreshLayout swipeRefreshLayout = null;
    private ListView listView = null;
    private SearchDeviceListViewAdapter adapter = null;

    private View reverseTop = null;
    private View mfNavTop = null;
    private RelativeLayout reverseRel = null;
    private ImageView backImageView = null;
    private TextView titletv = null;

    private RelativeLayout backRel = null;

    private RelativeLayout tempMonitoringRel = null;

    //红色的顶部
    private ImageView imageV = null;
    private TextView batteryPercentagetv = null;
    private TextView switchtv = null;
    private TextView deviceNametv = null;

    //底部的一堆
    private RelativeLayout settingRel = null;
    private RelativeLayout scanRel = null;
    private RelativeLayout rightRel = null;

    private View reverseTop666 = null;

    //当前传播的temp
    private TextView currTemptv = null;
    //设置按钮
    private Button setb = null;

    private LineChart mLineChar = null;
    private TextView hithTemptv = null;

    //数据相关
    private String warningTemp;
    private String tempWarningTemp;

    /**
     * Reset on each accepted scan. mac__ holds the scanned code without colons.
     */
    private String uuid__ = "";
    private String mac__  = "";
    private String number__ = "";
    private TextView statustv = null;//显示状态的textView

    private DBUtils iDBUtils = null;
    private List<RingToneItemData> lowBatteryOriginSrc = new ArrayList<RingToneItemData>();
    private List<RingToneItemData> highTempOriginSrc = new ArrayList<RingToneItemData>();
    private List<RingToneItemData> bluetoothDisconnectOriginSrc = new ArrayList<RingToneItemData>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 is the QR scan. Results without data or extras are ignored.
        if (requestCode == 101 && data !=null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                ///返回扫描结果
                if (bundle.getInt("result_type") == 1) {
                    String cont = bundle.getString("result_string");
                    // A result is only acted on when the scan was started from the monitoring
                    // flow. An empty result still clears the flag and the stored result.
                    if (iApplication.isScanBackByMonitor && cont.length() == 0) {
                        iApplication.isScanBackByMonitor = false;
                        iApplication.scanResult = "";
                    }
                    if (iApplication.isScanBackByMonitor && cont.length() > 0) {
                        iApplication.isScanBackByMonitor = false;
                        iApplication.scanResult = cont;

                        // Only a 12-character code is accepted, because it becomes a six-pair MAC
                        // address below. Anything else clears the pending scan state so a later
                        // result is not misread.
                        if (iApplication.scanResult.length() != 12) {
                            Log.i("体温贴", "不正确的二维码");
                            iApplication.isScanBackByMonitor = false;
                            iApplication.scanResult = "";
                            showToast("无法匹配");
                            return;
                        }
                        uuid__ = "";
                        mac__ = iApplication.scanResult ;
                        // number__ keeps the last four characters of the 12-character code. mac__
                        // keeps the raw code with no colons.
                        number__ = mac__.substring(8);
                        // The monitoring panel starts INVISIBLE in initAllViews and is shown only
                        // after a 12-character code is accepted.
                        tempMonitoringRel.setVisibility(View.VISIBLE);

                        showHud("连接中...");
                        // Runtime permissions exist only from API 23. Earlier versions skip the
                        // prompt and go straight to the Bluetooth checks.
                        if (Build.VERSION.SDK_INT >= 23) {
                            AndPermission.with(this)
                                    .runtime()
                                    .permission("android.permission.ACCESS_COARSE_LOCATION")
                                    .onGranted(new Action<List<String>>() {
                                        @Override
                                        public void onAction(List<String> data) {
                                            //permission access success
                                            if (!BleManager.getInstance().isSupportBle()) {
                                                // Each early exit hides the "connecting" HUD shown
                                                // before the permission request, so it is not left
                                                // on screen.
                                                hideHud();
                                                showToast("不支持蓝牙");
                                                return;
                                            }
                                            if (!BleManager.getInstance().isBlueEnable()) {
                                                hideHud();
                                                showToast("蓝牙未开启");
                                                return;
                                            }

                                            Log.i("体温贴","蓝牙已开启");

                                            // Turns the 12-character scan into colon-separated
                                            // pairs for BleManager.connect, e.g. "A1B2C3D4E5F6"
                                            // becomes "A1:B2:C3:D4:E5:F6:". A colon follows every
                                            // odd index, so the trailing one is removed below.
                                            char[] c = iApplication.scanResult.trim().toCharArray();
                                            StringBuilder sb = new StringBuilder();
                                            for(int i=0; i<c.length; i++){
                                                if(i%2 == 0){
                                                    sb.append(c[i]);
                                                }else {
                                                    sb.append(c[i]);
                                                    sb.append(":");
                                                }
                                            }

                                            // Drops the colon added after the last pair. This
                                            // relies on an even-length input, which the
                                            // 12-character check above provides.
                                            sb.deleteCharAt(sb.length()-1);
                                            Log.i("体温贴","MAC地址 " + sb.toString());

                                            // bleGattCallback receives the connection outcome. The
                                            // HUD stays up until that callback or an error path
                                            // closes it.
                                            BleManager.getInstance().connect(sb.toString(), bleGattCallback);
                                        }
                                    })
                                    .onDenied(new Action<List<String>>() {
                                        @Override
                                        public void onAction(List<String> data) {
                                            // When location permission is refused, no connection
                                            // is attempted and the HUD is closed.
                                            hideHud();
                                            showToast("请先开启定位权限！");}
                                    })
                                    .start();
                        } else {
                            if (!BleManager.getInstance().isSupportBle()) {
                                hideHud();
                                showToast("不支持蓝牙");
                                return;
                            }
                            if (!BleManager.getInstance().isBlueEnable()) {
                                hideHud();
                                showToast("蓝牙未开启");
                                return;
                            }

                            Log.i("体温贴","蓝牙已开启");

                            // Same pair-and-colon formatting as the permission branch. Any change
                            // to the address format must be made in both places.
                            char[] c = iApplication.scanResult.trim().toCharArray();
                            StringBuilder sb = new StringBuilder();
                            for(int i=0; i<c.length; i++){
                                if(i%2 == 0){
                                    sb.append(c[i]);
                                }else {
                                    sb.append(c[i]);
                                    sb.append(":");
                                }
                            }

                            sb.deleteCharAt(sb.length()-1);
                            Log.i("体温贴","MAC地址 " + sb.toString());

                            BleManager.getInstance().connect(sb.toString(), bleGattCallback);
                        }
                    }
                }
                    //返回失败
                else if (bundle.getInt("result_type") == 2) {
                    iApplication.isScanBackByMonitor = false;
                    iApplication.scanResult = "";
                    showToast("读取二维码失败");
                }
            }
        }
    }

    private void gConfiguration() {
        // Registers this activity with the application and creates the handler on the main looper,
        // so its messages run on the UI thread.
        iApplication = ((IApplication) getApplication());
        iApplication.addActivity(this);
        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        // iSerializable is read from the launching intent's extras.
        iSerializable__ = (ISerializable) getIntent().getSerializableExtra("iSerializable");

        m_pDialog = CustomProgressDialog.createDialog(this);
        // Empties the device list before the adapter is built from it.
        items.clear();
        //初始化
        BleManager.getInstance().init(getApplication());
        //是否开启Ble日志
        BleManager.getInstance()
                .enableLog(false)
                //设置重连次数 重连间隔时间
                .setReConnectCount(1, 5000)
                .setOperateTimeout(5000);
        //初始化警告温度
        tempWarningTemp = "";
        // The warning temperature starts empty, and both fields begin equal.
        warningTemp = tempWarningTemp;
        //定位服务
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Coordinates stay at 0 until they are set elsewhere.
        latitude = 0;
        longitude = 0;
        lowBattery();

        highTemp();

        bluetoothDisconnect();

    }

    private void lowBattery() {
        // Clearing first lets the list be rebuilt without duplicate entries. The list always ends
        // up with three tones, none selected.
        lowBatteryOriginSrc.clear();
        RingToneItemData ringToneItemData0 = new RingToneItemData();
        ringToneItemData0.displayName = "铃声一";
        // actualName is a separate string from resourceId. The two need not share the same
        // spelling.
        ringToneItemData0.actualName = "low_battery_ringt_tone_man";
        ringToneItemData0.isSelected = false;
        ringToneItemData0.resourceId = R.raw.low_battery_ring_tone_man;
        lowBatteryOriginSrc.add(ringToneItemData0);

        RingToneItemData ringToneItemData1 = new RingToneItemData();
        ringToneItemData1.displayName = "铃声二";
        ringToneItemData1.actualName = "low_battery_ringt_tone_woman";
        ringToneItemData1.isSelected = false;
        ringToneItemData1.resourceId = R.raw.low_battery_ring_tone_women;
        lowBatteryOriginSrc.add(ringToneItemData1);

        RingToneItemData ringToneItemData2 = new RingToneItemData();
        ringToneItemData2.displayName = "铃声三";
        ringToneItemData2.actualName = "low_battery_ringt_tone_boy";
        ringToneItemData2.isSelected = false;
        ringToneItemData2.resourceId = R.raw.low_battery_ring_tone_boy;
        lowBatteryOriginSrc.add(ringToneItemData2);
    }

    private void highTemp() {
        // Rebuilt from scratch on each call, with three tones and none selected.
        highTempOriginSrc.clear();
        RingToneItemData ringToneItemData0 = new RingToneItemData();
        ringToneItemData0.displayName = "铃声一";
        ringToneItemData0.actualName = "high_temp_ringt_tone_man";
        ringToneItemData0.isSelected = false;
        ringToneItemData0.resourceId = R.raw.high_temp_ring_tone_man;
        highTempOriginSrc.add(ringToneItemData0);

        RingToneItemData ringToneItemData1 = new RingToneItemData();
        ringToneItemData1.displayName = "铃声二";
        ringToneItemData1.actualName = "high_temp_ringt_tone_woman";
        ringToneItemData1.isSelected = false;
        ringToneItemData1.resourceId = R.raw.high_temp_ring_tone_woman;
        highTempOriginSrc.add(ringToneItemData1);

        RingToneItemData ringToneItemData2 = new RingToneItemData();
        ringToneItemData2.displayName = "铃声三";
        ringToneItemData2.actualName = "high_temp_ringt_tone_boy";
        ringToneItemData2.isSelected = false;
        ringToneItemData2.resourceId = R.raw.high_temp_ring_tone_boy;
        highTempOriginSrc.add(ringToneItemData2);
    }

    private void bluetoothDisconnect() {
        // Rebuilt from scratch on each call, with three tones and none selected.
        bluetoothDisconnectOriginSrc.clear();
        RingToneItemData ringToneItemData0 = new RingToneItemData();
        ringToneItemData0.displayName = "铃声一";
        ringToneItemData0.actualName = "bluetooth_disconnect_ringt_tone_man";
        ringToneItemData0.isSelected = false;
        ringToneItemData0.resourceId = R.raw.bluetooth_disconnect_ring_tone_man;
        bluetoothDisconnectOriginSrc.add(ringToneItemData0);

        RingToneItemData ringToneItemData1 = new RingToneItemData();
        ringToneItemData1.displayName = "铃声二";
        ringToneItemData1.actualName = "bluetooth_disconnect_ringt_tone_woman";
        ringToneItemData1.isSelected = false;
        ringToneItemData1.resourceId = R.raw.bluetooth_disconnect_ring_tone_woman;
        bluetoothDisconnectOriginSrc.add(ringToneItemData1);

        RingToneItemData ringToneItemData2 = new RingToneItemData();
        ringToneItemData2.displayName = "铃声三";
        ringToneItemData2.actualName = "bluetooth_disconnect_ringt_tone_boy";
        ringToneItemData2.isSelected = false;
        ringToneItemData2.resourceId = R.raw.bluetooth_disconnect_ring_tone_boy;
        bluetoothDisconnectOriginSrc.add(ringToneItemData2);
    }

    //设置navigation bar相关的
    private void setNav(String title){
        reverseRel = (RelativeLayout) findViewById(R.id.reserveRel);

        //设置mfNavLayout的样式
        MFNavLayout mfNavLayout = new MFNavLayout();
        // Style 0 is the only layout type that layoutMFNavLayout builds.
        mfNavLayout.setMfNavLayout(0);

        //设置mfNavRight的样式
        MFNavRight mfNavRight = new MFNavRight();
        mfNavRight.setMfNavRight(0);

        layoutMFNav(mfNavLayout.getMfNavLayout(),mfNavRight.getMfNavRight(),"搜索设备");
    }

    private void layoutMFNav(int mfNavLayout, int rightType, String title) {
        layoutMFNavLayout(mfNavLayout, rightType,title);
    }

    /**
     * 设置navigation bar上的布局
     *
     * @param nLayoutType 导航条布局样式
     */
    private void layoutMFNavLayout(int nLayoutType, int rightType, String title) {
        // Only layout type 0 builds the bar. Any other type leaves reserveRel empty.
        if (nLayoutType == 0) {
            View view = ((LayoutInflater) (getApplicationContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mf_nav_normal_layout, null);

            reverseRel.addView(view);
            reverseRel.setVisibility(View.VISIBLE);
            //设置返回键实现效果和背景
            backImageView = (ImageView) reverseRel.findViewById(R.id.backImageView);
            backImageView.setBackgroundResource(R.drawable.mfnav_back);


            //获取top点的高度
            mfNavTop = reverseRel.findViewById(R.id.mfNavTop);
            ViewGroup.LayoutParams params = mfNavTop.getLayoutParams();
            // The top spacer takes the status bar height, so the navigation content sits below the
            // status bar.
            params.height = getStatusBarHeight(this);
            mfNavTop.setLayoutParams(params);


            //设置backRel

            backRel = (RelativeLayout) reverseRel.findViewById(R.id.backRel);
            backRel.setVisibility(View.VISIBLE);
            backRel.setClickable(true);
            // The back area routes its clicks to this activity's onClick.
            backRel.setOnClickListener(SearchDeviceActivity.this);

            //设置title
            titletv = (TextView) reverseRel.findViewById(R.id.titletv);
            titletv.setText(title);


            rightRel = (RelativeLayout) reverseRel.findViewById(R.id.rightRel);
            // The right area is hidden and not clickable before layoutMFNavRight applies the
            // right-side type.
            rightRel.setVisibility(View.INVISIBLE);
            rightRel.setClickable(false);
            layoutMFNavRight(rightType);
        }

    }

    //界面主体初始化
    private void initAllViews(){
        swipeRefreshLayout = (MFSwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        //size设置
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        // 设置加载圈颜色
        swipeRefreshLayout.setColorSchemeResources(R.color.cyanColor);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new SearchDeviceListViewAdapter(this,items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        swipeRefreshLayout.setItemCount(1500);

        // Measuring before setRefreshing(true) lets the spinner appear even though the layout has
        // not been laid out yet.
        swipeRefreshLayout.measure(0, 0);
        //主动调用下拉刷新，显示下拉中
        swipeRefreshLayout.setRefreshing(true);
        //初始化事件
        initEvent();
        //加载数据
        refreshData();

        tempMonitoringRel = (RelativeLayout) this.findViewById(R.id.tempMonitoringRel);
        // Hidden until a scanned code is accepted in onActivityResult.
        tempMonitoringRel.setVisibility(View.INVISIBLE);

        reverseTop666 = this.findViewById(R.id.reverseTop666);
        ViewGroup.LayoutParams params666 = reverseTop666.getLayoutParams();
        // Both spacers are sized to the status bar height so content does not sit under it.
        params666.height = getStatusBarHeight(this);
        reverseTop666.setLayoutParams(params666);

        reverseTop = this.findViewById(R.id.reverseTop);
        ViewGroup.LayoutParams params = reverseTop.getLayoutParams();
        params.height = getStatusBarHeight(this);
        reverseTop.setLayoutParams(params);

        //statustv
        statustv = (TextView) findViewById(R.id.statustv);

        //获取红色顶部的背景及相应内容
        //switch
        switchtv = (TextView) this.findViewById(R.id.switchtv);
        // Clicks on the switch, set button, setting area and scan area all go to this activity's
        // onClick.
        switchtv.setOnClickListener(this);


        //deviceNametv
        deviceNametv = (TextView) this.findViewById(R.id.deviceNametv);


        //batteryPercentagetv
        batteryPercentagetv = (TextView) this.findViewById(R.id.batteryPercentagetv);


        //imageV
        imageV = (ImageView) this.findViewById(R.id.imageV);



        //currTemptv
        currTemptv = (TextView) this.findViewById(R.id.currTemptv);


        //setb
        setb = (Button) this.findViewById(R.id.setb);
        setb.setOnClickListener(this);


        //底部的相关设置
        //设置按钮
        settingRel = (RelativeLayout) this.findViewById(R.id.settingRel);
        settingRel.setOnClickListener(this);


        //扫描按钮
        scanRel = (RelativeLayout) this.findViewById(R.id.scanRel);
        scanRel.setOnClickListener(this);



        mLineChar = (LineChart) this.findViewById(R.id.mLineChar);
        mLineChar.setDrawGridBackground(false);
        mLineChar.getDescription().setEnabled(false);
        //关闭触摸事件
        mLineChar.setTouchEnabled(false);
        mLineChar.setDragEnabled(false);
        mLineChar.setScaleEnabled(false);
        mLineChar.setPinchZoom(true);
        ArrayList<Entry> xyValues = new ArrayList<>();
        xyValues.add(new Entry(0,50));
        xyValues.add(new Entry(20,66));
        xyValues.add(new Entry(40,120));
        xyValues.add(new Entry(60,30));
        xyValues.add(new Entry(80,10));

        hithTemptv = (TextView)this.findViewById(R.id.highTemptv);

        // The records popup is created last, after all views are bound.
        recordsPopupDialog = RecordsPopupDialog.createPopupDialog(this);
    }

    //监听下拉刷新和上划加载更多
    private void initEvent() {
        // 下拉刷新监听器
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull-to-refresh repeats the same load used on start-up.
                refreshData();
            }
        });
        //上拉加载监听器
        this.swipeRefreshLayout
                .setOnLoadMoreListener(new MFSwipeRefreshLayout.OnLoadMoreListener() {

                    @Override
                    public void onLoadMore() {
                        // Reaching the end of the list triggers the next page through
                        // loadMoreData.
                        loadMoreData();
                    }
                });
        // ListView滑动监听器(自定义)
        this.swipeRefreshLayout.setListViewScrollListener(new MFSwipeRefreshLayout.onListViewScrollListener() {

            @Override
            public void onListViewScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
            }
        });
    }

    //刷新事件
    private void refreshData() {
        loadData();
    }
}
