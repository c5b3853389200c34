/*
 * Builds the settings screen: a custom nav bar, three alarm ring-tone rows and a feedback row.
 * Each ring-tone subtitle is filled from a database table filtered by the current phone number, or
 * from a default label when that table has no match. In onCreate, gConfiguration builds the three
 * built-in tone lists, setNav inflates the bar and initAllViews creates the adapter over items.
 * Every onResume and every pull-to-refresh runs loadData, which rebuilds items and then queries
 * the database. Rows keep fixed positions 0–3, which loadLowBattery, loadHighTemp,
 * loadBluetoothDisconnect and onItemClick all rely on.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavLayout;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavRight;
import com.pridenor.temperature.Controller.Common.MFSwipeRefreshLayout.MFSwipeRefreshLayout;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.Feedback.FeedbackActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone.RingToneActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone.RingToneItemData;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone.RingToneType;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.CustomProgressDialog.CustomProgressDialog;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    // 导航栏
    private RelativeLayout reverseRel;
    private RelativeLayout backRel;
    private ImageView backImageView;
    private RelativeLayout rightRel;
    private View mfNavTop;
    private TextView titletv;
    /**
     * It reads the items list by reference, so rows change only after items is edited and
     * notifyDataSetChanged is called.
     */
    private SettingListViewAdapter adapter;
    private Button switchb;


    /**
     * The order is fixed: 0 low battery, 1 high temperature, 2 Bluetooth disconnect, 3 feedback.
     */
    private List<SettingItemData> items = new ArrayList<>();
    private ListView listView;

    // 刷新控件
    private MFSwipeRefreshLayout swipeRefreshLayout;
    private CustomProgressDialog m_pDialog;

    /**
     * Each list holds three built-in tones in the same display order; lowBatteryOriginSrc's first
     * entry supplies the default subtitle for rows 0–2.
     */
    private List<RingToneItemData> lowBatteryOriginSrc = new ArrayList<>();
    private List<RingToneItemData> highTempOriginSrc = new ArrayList<>();
    private List<RingToneItemData> bluetoothDisconnectOriginSrc = new ArrayList<>();

    private IApplication iApplication = null;
    private BSAccessHandler iBSAccessHandler;
    private ISerializable iSerializable__;
    private DBUtils iDBUtils;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);

        // This must run before anything touches the database or the application object, since it
        // sets iApplication and iDBUtils, which loadData needs when onResume follows.
        gConfiguration();
        setNav("");
        initAllViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume means that after returning from RingToneActivity, a newly saved
        // tone name appears in its row.
        refreshData();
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
        // Passing null removes every pending callback and message on the handler, so none runs
        // after the activity is destroyed.
        iBSAccessHandler.removeCallbacksAndMessages(null);
    }

    private void gConfiguration() {
        iApplication = (IApplication) getApplication();
        // It is registered with the application here; goBack and the switch button remove it again
        // before finishing.
        iApplication.addActivity(this);
        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        // The value is null when the launching intent carries no "iSerializable" extra.
        iSerializable__ = (ISerializable) getIntent().getSerializableExtra( "iSerializable" );
        m_pDialog = CustomProgressDialog.createDialog( this );

        lowBattery();
        highTemp();
        bluetoothDisconnect();
    }

    private void lowBattery() {
        // The list is cleared first so a repeated call does not leave six or more entries.
        lowBatteryOriginSrc.clear();

        RingToneItemData itemData = new RingToneItemData();
        itemData.displayName = "铃声一";
        itemData.actualName = "low_battery_ringt_tone_man";
        itemData.isSelected = false;
        // The display names repeat across all three lists; actualName and resourceId are what
        // differ for each alarm.
        itemData.resourceId = R.raw.low_battery_ring_tone_man;
        lowBatteryOriginSrc.add(itemData);

        RingToneItemData itemData1 = new RingToneItemData();
        itemData1.displayName = "铃声二";
        itemData1.actualName = "low_battery_ringt_tone_woman";
        itemData1.isSelected = false;
        itemData1.resourceId = R.raw.low_battery_ring_tone_women;
        lowBatteryOriginSrc.add(itemData1);

        RingToneItemData itemData2 = new RingToneItemData();
        itemData2.displayName = "铃声三";
        itemData2.actualName = "low_battery_ringt_tone_boy";
        itemData2.isSelected = false;
        itemData2.resourceId = R.raw.low_battery_ring_tone_boy;
        lowBatteryOriginSrc.add(itemData2);
    }

    private void highTemp() {
        highTempOriginSrc.clear();

        RingToneItemData itemData = new RingToneItemData();
        itemData.displayName = "铃声一";
        itemData.actualName = "high_temp_ringt_tone_man";
        itemData.isSelected = false;
        itemData.resourceId = R.raw.high_temp_ring_tone_man;
        highTempOriginSrc.add(itemData);

        RingToneItemData itemData1 = new RingToneItemData();
        itemData1.displayName = "铃声二";
        itemData1.actualName = "high_temp_ringt_tone_woman";
        itemData1.isSelected = false;
        itemData1.resourceId = R.raw.high_temp_ring_tone_woman;
        highTempOriginSrc.add(itemData1);

        RingToneItemData itemData2 = new RingToneItemData();
        itemData2.displayName = "铃声三";
        itemData2.actualName = "high_temp_ringt_tone_boy";
        itemData2.isSelected = false;
        itemData2.resourceId = R.raw.high_temp_ring_tone_boy;
        highTempOriginSrc.add(itemData2);
    }

    private void bluetoothDisconnect() {
        bluetoothDisconnectOriginSrc.clear();

        RingToneItemData itemData = new RingToneItemData();
        itemData.displayName = "铃声一";
        itemData.actualName = "bluetooth_disconnect_ringt_tone_man";
        itemData.isSelected = false;
        itemData.resourceId = R.raw.bluetooth_disconnect_ring_tone_man;
        bluetoothDisconnectOriginSrc.add(itemData);

        RingToneItemData itemData1 = new RingToneItemData();
        itemData1.displayName = "铃声二";
        itemData1.actualName = "bluetooth_disconnect_ringt_tone_woman";
        itemData1.isSelected = false;
        itemData1.resourceId = R.raw.bluetooth_disconnect_ring_tone_woman;
        bluetoothDisconnectOriginSrc.add(itemData1);

        RingToneItemData itemData2 = new RingToneItemData();
        itemData2.displayName = "铃声三";
        itemData2.actualName = "bluetooth_disconnect_ringt_tone_boy";
        itemData2.isSelected = false;
        itemData2.resourceId = R.raw.bluetooth_disconnect_ring_tone_boy;
        bluetoothDisconnectOriginSrc.add(itemData2);
    }

    private void setNav(String message){
        reverseRel = findViewById(R.id.reserveRel);
        MFNavLayout mfNavLayout = new MFNavLayout();
        mfNavLayout.setMfNavLayout( MFNavLayout.MF_NAV_NORMAL_LAYOUT );
        MFNavRight mfNavRight = new MFNavRight();
        mfNavRight.setMfNavRight( MFNavRight.MF_NAV_RIGHT_NONE );
        // The title is always "设置", and the right-hand area is set to none.
        layoutMFNav(mfNavLayout.getMfNavLayout(),mfNavRight.getMfNavRight(),"设置");
    }

    private void layoutMFNav(int mfNavLayout,int mfNavRight,String message){
        layoutMFNavLayout(mfNavLayout, mfNavRight, message); // 导航栏背景图片的显示内容和颜色
    }

    private void layoutMFNavLayout(int mfNavLayout,int mfNavRight,String message){
        // Only the normal layout is built; any other layout value adds nothing to reverseRel.
        if(mfNavLayout == MFNavLayout.MF_NAV_NORMAL_LAYOUT){
            LayoutInflater layoutinflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view=layoutinflater.inflate(R.layout.mf_nav_normal_layout, null);
            reverseRel.addView(view);

            reverseRel.setVisibility(View.VISIBLE);

            //返回
            backImageView = reverseRel.findViewById(R.id.backImageView);
            backImageView.setBackgroundResource(R.drawable.mfnav_back);

            mfNavTop = reverseRel.findViewById(R.id.mfNavTop);
            ViewGroup.LayoutParams layoutParams = mfNavTop.getLayoutParams();
            // The mfNavTop view is resized to the system status bar height.
            layoutParams.height = getStatusBarHeight(this);
            mfNavTop.setLayoutParams(layoutParams);

            backRel = reverseRel.findViewById(R.id.backRel);
            backRel.setVisibility(View.VISIBLE);
            backRel.setClickable(true);
            backRel.setOnClickListener(this);
            //标题
            titletv = reverseRel.findViewById(R.id.titletv);
            titletv.setText(message);
            //选择
            rightRel = reverseRel.findViewById(R.id.rightRel);
            // INVISIBLE keeps the right area's space in the bar, but it neither shows nor takes
            // taps.
            rightRel.setVisibility(View.INVISIBLE);
            rightRel.setClickable(false);

            layoutMFNavRight(mfNavRight);
        }
    }

    private void layoutMFNavRight(int mfNavRight) {
    }

    private void initAllViews() {

        // 刷新控件
        swipeRefreshLayout = findViewById( R.id.swipeRefreshLayout );
        swipeRefreshLayout.setSize( SwipeRefreshLayout.DEFAULT ); // 设置刷新滑动圆圈大小
        swipeRefreshLayout.setColorSchemeResources( R.color.cyanColor );

        // 设置 ListView
        listView = findViewById( R.id.listView );
        // The adapter is created here over the still-empty items list, and onResume fills it
        // afterwards.
        adapter = new SettingListViewAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        swipeRefreshLayout.setItemCount( 15 );
        swipeRefreshLayout.measure(0, 0);
        // The indicator starts spinning and keeps going until loadData, run from onResume, turns
        // it off.
        swipeRefreshLayout.setRefreshing( true );

        // 初始化可刷新控件触摸事件
        initEvent();

        switchb = findViewById(R.id.switchb);
        switchb.setOnClickListener(this);
    }

    private void initEvent() {
        // 刷新
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        // 加载更多数据
        swipeRefreshLayout.setOnLoadMoreListener(new MFSwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }
        });

        // 设置listView滑动监听器
        swipeRefreshLayout.setListViewScrollListener(new MFSwipeRefreshLayout.onListViewScrollListener() {
            @Override
            public void onListViewScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void refreshData() {
        loadData();
    }

    private void loadMoreData() {

    }

    /**
     * The four rows are rebuilt with empty subtitles. The three load methods then replace rows 0,
     * 1 and 2 with copies that carry a subtitle.
     */
    private void loadData() {
        items.clear();
        SettingItemData itemData = new SettingItemData();
        itemData.title = "设备低电量铃声";
        itemData.subTitle = "";
        itemData.resourceId = R.drawable.right_arrow;
        items.add(itemData);

        SettingItemData itemData1 = new SettingItemData();
        itemData1.title = "高温警报铃声";
        itemData1.subTitle = "";
        itemData1.resourceId = R.drawable.right_arrow;
        items.add(itemData1);

        SettingItemData itemData2 = new SettingItemData();
        itemData2.title = "蓝牙断开连接铃声";
        itemData2.subTitle = "";
        itemData2.resourceId = R.drawable.right_arrow;
        items.add(itemData2);

        SettingItemData itemData4 = new SettingItemData();
        itemData4.title = "意见反馈";
        itemData4.subTitle = "";
        // The feedback row shows no arrow image.
        itemData4.resourceId = R.drawable.empty; // 隐藏
        items.add(itemData4);

        // 通知listview 刷新
        adapter.notifyDataSetChanged();
        // 停止刷新
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // 各铃声状态按 items 中的位置 0、1、2 填入
        loadLowBattery();
        loadHighTemp();
        loadBluetoothDisconnect();
    }

    // 加载设备低电量铃声状态
    private void loadLowBattery() {
        // The query returns only rows whose phone_number equals the current user's number, bound
        // through the placeholder.
        Cursor lowBatteryCursor = iDBUtils.rawQuery("select * from " + "LowBatteryRingTone where phone_number = ?", new String[]{iApplication.phoneNumber__});

        //加载到的 LowBatteryRingTone 表是空的情况,显示默认第一个铃声
        if(!lowBatteryCursor.moveToFirst()) {
            Log.i("体温贴", "LowBatteryRingTone 表无数据");
            RingToneItemData itemData = lowBatteryOriginSrc.get(0);
            SettingItemData settingItemData = items.get(0);
            SettingItemData hasSelecteditemData = new SettingItemData();
            hasSelecteditemData.title = settingItemData.title;
            hasSelecteditemData.subTitle = itemData.displayName;
            hasSelecteditemData.resourceId = settingItemData.resourceId;
            // The row is replaced by a fresh object at the same index instead of being edited, so
            // the list size stays 4.
            items.remove(0);
            items.add(0, hasSelecteditemData);
        }

        // This is the complement of the check above, so exactly one branch runs per call; with
        // several matching rows, only the first row's display_name is used.
        if(lowBatteryCursor.moveToFirst()) {
            Log.i("体温贴", "LowBatteryRingTone 表有数据");
            // 表有数据时显示已保存的铃声名称
            String ringToneName = lowBatteryCursor.getString(lowBatteryCursor.getColumnIndex("display_name"));

            SettingItemData settingItemData = items.get(0);
            SettingItemData hasSelecteditemData = new SettingItemData();
            hasSelecteditemData.title = settingItemData.title;
            hasSelecteditemData.subTitle = ringToneName;
            hasSelecteditemData.resourceId = settingItemData.resourceId;
            items.remove(0);
            items.add(0, hasSelecteditemData);
        }
        // The cursor is closed after whichever branch ran, before the list is redrawn.
        lowBatteryCursor.close();

        adapter.notifyDataSetChanged();
    }

    // 加载高温警报铃声状态
    private void loadHighTemp() {
        Cursor highTempCursor = iDBUtils.rawQuery("select * from " + "HighTempRingTone where phone_number = ?", new String[]{iApplication.phoneNumber__});

        if (!highTempCursor.moveToFirst()) {
            Log.i("体温贴", "HighTempRingTone 表无数据");
            // The fallback takes lowBatteryOriginSrc's first entry, whose label "铃声一" matches the
            // first high-temperature tone's label.
            RingToneItemData itemData = lowBatteryOriginSrc.get(0);
            SettingItemData settingItemData = items.get(1);
            SettingItemData hasSelecteditemData = new SettingItemData();
            hasSelecteditemData.title = settingItemData.title;
            hasSelecteditemData.subTitle = itemData.displayName;
            hasSelecteditemData.resourceId = settingItemData.resourceId;
            // The replacement at index 1 keeps the list at four rows.
            items.remove(1);
            items.add(1, hasSelecteditemData);
        }

        if (highTempCursor.moveToFirst()) {
            Log.i("体温贴", "HighTempRingTone 表有数据");
            String ringToneName = highTempCursor.getString(highTempCursor.getColumnIndex("display_name"));

            SettingItemData settingItemData = items.get(1);
            SettingItemData hasSelecteditemData = new SettingItemData();
            hasSelecteditemData.title = settingItemData.title;
            hasSelecteditemData.subTitle = ringToneName;
            hasSelecteditemData.resourceId = settingItemData.resourceId;
            items.remove(1);
            items.add(1, hasSelecteditemData);
        }
        // The cursor is closed after whichever branch ran.
        highTempCursor.close();

        adapter.notifyDataSetChanged();
    }

    // 加载蓝牙断开连接铃声状态
    private void loadBluetoothDisconnect() {
        Cursor bluetoothDisconnectCursor = iDBUtils.rawQuery("select * from " + "BluetoothDisconnectRingTone where phone_number = ?", new String[]{iApplication.phoneNumber__});

        if (!bluetoothDisconnectCursor.moveToFirst()) {
            Log.i("体温贴", "BluetoothDisconnectRingTone 表无数据");
            // The fallback takes lowBatteryOriginSrc's first entry again, whose label "铃声一"
            // matches the first Bluetooth-disconnect tone's label.
            RingToneItemData itemData = lowBatteryOriginSrc.get(0);
            SettingItemData settingItemData = items.get(2);
            SettingItemData hasSelecteditemData = new SettingItemData();
            hasSelecteditemData.title = settingItemData.title;
            hasSelecteditemData.subTitle = itemData.displayName;
            hasSelecteditemData.resourceId = settingItemData.resourceId;
            // Row 2 is replaced in place, as in the other two loaders.
            items.remove(2);
            items.add(2, hasSelecteditemData);
        }

        if (bluetoothDisconnectCursor.moveToFirst()) {
            Log.i("体温贴", "BluetoothDisconnectRingTone 表有数据");
            String ringToneName = bluetoothDisconnectCursor.getString(bluetoothDisconnectCursor.getColumnIndex("display_name"));

            SettingItemData settingItemData = items.get(2);
            SettingItemData hasSelecteditemData = new SettingItemData();
            hasSelecteditemData.title = settingItemData.title;
            hasSelecteditemData.subTitle = ringToneName;
            hasSelecteditemData.resourceId = settingItemData.resourceId;
            items.remove(2);
            items.add(2, hasSelecteditemData);
        }
        // The cursor is closed after whichever branch ran.
        bluetoothDisconnectCursor.close();

        adapter.notifyDataSetChanged();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backRel:
                goBack();
                break;
            case R.id.switchb:
                // This does what goBack does, after first setting isChange on the application.
                iApplication.isChange = true;
                iApplication.removeSingleActivity(this);
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// These cases depend on the row order built in loadData; rows 0–2 each pass a ringToneType
		// telling RingToneActivity which alarm to edit.
		switch (position) {
            case 0:
                // 跳转到设备低电量铃声设置页面
                ISerializable device = new ISerializable();
                device.ringToneType = RingToneType.RING_TONE_TYPE_LOW_BATTERY;
                gotoNext( RingToneActivity.class, device );
                break;


            case 1:
                // 跳转到高温警报铃声设置页面
                ISerializable highTemp = new ISerializable();
                highTemp.ringToneType = RingToneType.RING_TONE_TYPE_HIGH_TEMP;
                gotoNext( RingToneActivity.class, highTemp );
				break;

			case 2:
				// 跳转到蓝牙连接断开警报铃声设置页面
                ISerializable closeBle = new ISerializable();
                closeBle.ringToneType = RingToneType.RING_TONE_TYPE_BLUETOOTH_DISCONNECT;
                gotoNext( RingToneActivity.class, closeBle );
				break;

			case 3:
                // 跳转到意见反馈页面
                gotoNext( FeedbackActivity.class, null );
				break;

            default:
                break;
        }
    }

    private void showHud(String message) {
        m_pDialog.setTips( message);
        m_pDialog.show();
    }

    private void hideHud() {
        m_pDialog.dismiss();
    }

    private void showToast(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT ).show();
    }

    /**
     * The platform dimension is found by name; if it is absent, getIdentifier returns 0, and
     * getDimensionPixelSize then throws Resources.NotFoundException.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    private void goBack() {
        // The activity is removed from the application's registry before finishing, mirroring
        // addActivity in gConfiguration.
        iApplication.removeSingleActivity(this);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The target is started without expecting a result; the extra uses the same "iSerializable"
     * key that gConfiguration reads.
     */
    private void gotoNext(Class class__, @Nullable ISerializable iSerializable) {
        Intent intent = new Intent(this, class__);
        intent.putExtra( "iSerializable",iSerializable );
        startActivity( intent );
    }
}
