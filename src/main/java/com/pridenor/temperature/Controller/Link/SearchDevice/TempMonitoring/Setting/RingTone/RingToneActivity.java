/*
 * Lets the user choose which of three bundled sounds plays for one alarm kind: low battery, high
 * temperature or Bluetooth disconnect. The kind is the ringToneType in the serializable extra the
 * screen is started with. onCreate builds the three fixed option lists and the title bar. loadData
 * then copies the matching list into items and marks the row whose display name is stored for the
 * current phone number. Tapping another row moves the mark, saves the choice to that kind's table
 * and previews the sound. The selected index and the isSelected flags must stay in step, and one
 * MediaPlayer is replaced on each preview.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.CustomProgressDialog.CustomProgressDialog;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the back button and its own item listener for the list, so
 * both onClick and onItemClick run on this instance.
 */
public class RingToneActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private RelativeLayout reverseRel, backRel, rightRel;
    private TextView titletv;
    private View mfNavTop;

    /**
     * Built over items in initAllViews; items is changed in place and the adapter is told with
     * notifyDataSetChanged, so the list is never handed over anew.
     */
    private RingToneListViewAdapter adapter;

    private IApplication iApplication;
    private BSAccessHandler iBSAccessHandler;
    private DBUtils iDBUtils;
    private ISerializable iSerializable__;
    private CustomProgressDialog m_pDialog;

    /**
     * Single preview player; null until the first tap, replaced by playerInitialize on each
     * preview and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;

    private ImageView backImageView;
    private ListView listView;
    private MFSwipeRefreshLayout swipeRefreshLayout;

    /**
     * Rows shown in the list; loadData refills it from one of the option lists below, and marked
     * rows are swapped for copies so those lists keep isSelected false.
     */
    private List<RingToneItemData> items = new ArrayList<>();
    /**
     * Fixed options for one alarm kind, three entries each, filled once in gConfiguration; the
     * other two lists below are built the same way.
     */
    private List<RingToneItemData> lowBatteryOriginSrc = new ArrayList<>();
    private List<RingToneItemData> highTempOriginSrc = new ArrayList<>();
    private List<RingToneItemData> bluetoothDisconnectOriginSrc = new ArrayList<>();

    /**
     * Index in items of the one row whose isSelected is true; onItemClick compares taps against
     * it, so it must always move together with the flags.
     */
    private int selected;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ring_tone_layout);

        // gConfiguration must run first, because setNav reads iSerializable__ for the title, and
        // initAllViews ends in loadData, which needs the option lists, iDBUtils and iApplication
        // set there.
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
        // Drops every pending message and callback on this handler so none runs once the screen is
        // gone.
        iBSAccessHandler.removeCallbacksAndMessages(null);
        // The tone being tried stops with the screen.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    private void gConfiguration() {
        iApplication = (IApplication) this.getApplication();
        // Registers with the application's activity list; goBack removes it again.
        iApplication.addActivity(this);

        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();

        Intent intent = this.getIntent();
        // The extra's ringToneType decides which alarm kind this screen edits; setNav, loadData
        // and onItemClick all switch on it.
        iSerializable__ = (ISerializable) intent.getSerializableExtra("iSerializable");
        m_pDialog = CustomProgressDialog.createDialog(this);

        lowBattery();
        highTemp();
        bluetoothDisconnect();

        // Starts at the first row; loadData overwrites it from the stored choice.
        selected = 0;
    }

    /**
     * Builds the low-battery options in display order; an entry's position is the index that
     * selected and the list rows use. Clearing first means a repeat call still leaves three
     * entries, not six.
     */
    private void lowBattery() {
        lowBatteryOriginSrc.clear();

        RingToneItemData itemData0 = new RingToneItemData();
        itemData0.displayName = "铃声一";
        itemData0.actualName = "low_battery_ringt_tone_man";
        itemData0.isSelected = false;
        itemData0.resourceId = R.raw.low_battery_ring_tone_man;
        lowBatteryOriginSrc.add(itemData0);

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

    /**
     * Same three-entry layout as lowBattery, with the high-temperature sounds.
     */
    private void highTemp() {
        highTempOriginSrc.clear();

        RingToneItemData itemData0 = new RingToneItemData();
        itemData0.displayName = "铃声一";
        itemData0.actualName = "high_temp_ringt_tone_man";
        itemData0.isSelected = false;
        itemData0.resourceId = R.raw.high_temp_ring_tone_man;
        highTempOriginSrc.add(itemData0);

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

    /**
     * Same three-entry layout as lowBattery, with the Bluetooth-disconnect sounds.
     */
    private void bluetoothDisconnect() {
        bluetoothDisconnectOriginSrc.clear();

        RingToneItemData itemData0 = new RingToneItemData();
        itemData0.displayName = "铃声一";
        itemData0.actualName = "bluetooth_disconnect_ringt_tone_man";
        itemData0.isSelected = false;
        itemData0.resourceId = R.raw.bluetooth_disconnect_ring_tone_man;
        bluetoothDisconnectOriginSrc.add(itemData0);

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


    /**
     * The title comes from the alarm kind; a ringToneType outside the three cases inflates no bar
     * at all.
     */
    private void setNav(String str) {
        // Found before layoutMFNavLayout runs, since the bar is inflated into this container.
        reverseRel = (RelativeLayout) findViewById(R.id.reserveRel);

        MFNavLayout navLayout = new MFNavLayout();
        navLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);

        MFNavRight navRight = new MFNavRight();
        navRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);

        switch (iSerializable__.ringToneType) {
            case RingToneType.RING_TONE_TYPE_LOW_BATTERY:
                layoutMFNav(navLayout.getMfNavLayout(), navRight.getMfNavRight(), "设备低电量铃声");
                break;
            case RingToneType.RING_TONE_TYPE_HIGH_TEMP:
                layoutMFNav(navLayout.getMfNavLayout(), navRight.getMfNavRight(), "高温警报铃声");
                break;
            case RingToneType.RING_TONE_TYPE_BLUETOOTH_DISCONNECT:
                layoutMFNav(navLayout.getMfNavLayout(), navRight.getMfNavRight(), "蓝牙断开连接铃声");
                break;
        }
    }

    private void layoutMFNav(int navLayout, int navRight, String str) {
        layoutMFNavLayout(navLayout, navRight, str);
    }

    /**
     * Only the normal layout is handled: the bar is inflated into reverseRel, then the back, title
     * and right parts are looked up inside that inflated view.
     */
    private void layoutMFNavLayout(int navLayout, int navRight, String str) {
        if (navLayout == MFNavLayout.MF_NAV_NORMAL_LAYOUT) {
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View normalMFNavLayoutView = inflater.inflate(R.layout.mf_nav_normal_layout, null);
            reverseRel.addView(normalMFNavLayoutView);
            reverseRel.setVisibility(View.VISIBLE);

            backImageView = (ImageView) reverseRel.findViewById(R.id.backImageView);
            backImageView.setBackgroundResource(R.drawable.mfnav_back);

            mfNavTop = (View) reverseRel.findViewById(R.id.mfNavTop);
            ViewGroup.LayoutParams topParams = mfNavTop.getLayoutParams();
            // The top spacer is given the status bar's height in pixels.
            topParams.height = getStatusBarHeight(RingToneActivity.this);
            mfNavTop.setLayoutParams(topParams);

            backRel = (RelativeLayout) reverseRel.findViewById(R.id.backRel);
            backRel.setVisibility(View.VISIBLE);
            backRel.setClickable(true);
            // A tap here reaches onClick, which calls goBack.
            backRel.setOnClickListener(this);

            titletv = (TextView) reverseRel.findViewById(R.id.titletv);
            titletv.setText(str);

            rightRel = (RelativeLayout) reverseRel.findViewById(R.id.rightRel);
            // INVISIBLE rather than GONE, so the right area still takes its space; it also takes
            // no clicks.
            rightRel.setVisibility(View.INVISIBLE);
            rightRel.setClickable(false);

            layoutMFNavRight(navRight);
        }
    }

    private void layoutMFNavRight(int navRight) {

    }

    private void initAllViews() {
        swipeRefreshLayout = (MFSwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefreshLayout.setColorSchemeResources(R.color.cyanColor);

        listView = (ListView) findViewById(R.id.listView);

        // The adapter gets items while it is still empty; refreshData at the end of this method
        // fills it.
        adapter = new RingToneListViewAdapter(RingToneActivity.this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        swipeRefreshLayout.setItemCount(1500);
        swipeRefreshLayout.measure(0, 0);
        // The spinner shows during the first load; loadData turns it off at its end.
        swipeRefreshLayout.setRefreshing(true);

        initEvent();
        refreshData();
    }

    private void initEvent() {
        // Pull-to-refresh reloads the list and re-reads the stored choice from the database.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        swipeRefreshLayout.setOnLoadMoreListener(new MFSwipeRefreshLayout.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }
        });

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
     * Rebuilds items for the current alarm kind, marks one row and stops the refresh spinner. For
     * each kind it copies that kind's three options, queries its table for the current phone
     * number, and marks row 0 when no row is stored, else the option whose display name equals the
     * stored one. Example: a stored name equal to the third option's gives selected = 2, so
     * items[2] becomes a copy with isSelected true.
     */
    private void loadData() {
        // Cleared in place, because the adapter was built over this same list.
        items.clear();

        switch (iSerializable__.ringToneType) {
            case RingToneType.RING_TONE_TYPE_LOW_BATTERY: {
                for (RingToneItemData item : lowBatteryOriginSrc) {
                    items.add(item);
                }

                // The phone number is bound as a query argument, so the stored choice is read per
                // phone number.
                Cursor cursor = iDBUtils.rawQuery("select * from LowBatteryRingTone where phone_number = ?", new String[]{iApplication.phoneNumber__});
                // Exactly one of the two branches below runs: moveToFirst is false on an empty
                // cursor, and the second call moves back to the first row when there is one.
                if (!cursor.moveToFirst()) {
                    Log.i("体温贴", "LowBatteryRingTone 表无数据");

                    selected = 0;

                    // The row is swapped for a copy with its flag flipped instead of changing the
                    // original, so lowBatteryOriginSrc keeps false and a later reload starts
                    // unmarked; as the original is false, the copy is true.
                    RingToneItemData sourceDate = items.get(selected);
                    RingToneItemData sourceDate1 = new RingToneItemData();
                    sourceDate1.displayName = sourceDate.displayName;
                    sourceDate1.actualName = sourceDate.actualName;
                    sourceDate1.isSelected = !sourceDate.isSelected;
                    sourceDate1.resourceId = sourceDate.resourceId;
                    items.remove(selected);
                    items.add(selected, sourceDate1);
                }

                if (cursor.moveToFirst()) {
                    Log.i("体温贴", "LowBatteryRingTone 表有数据");

                    String displayName = cursor.getString(cursor.getColumnIndex("display_name"));

                    selected = 0;
                    // No break, so a later equal name would win; with no match selected stays 0
                    // and the first row is marked.
                    for (int i = 0; i < lowBatteryOriginSrc.size(); i++) {
                        if (displayName.equals(lowBatteryOriginSrc.get(i).displayName)) {
                            selected = i;
                        }
                    }

                    RingToneItemData sourceDate = items.get(selected);
                    RingToneItemData sourceDate1 = new RingToneItemData();
                    sourceDate1.displayName = sourceDate.displayName;
                    sourceDate1.actualName = sourceDate.actualName;
                    sourceDate1.isSelected = !sourceDate.isSelected;
                    sourceDate1.resourceId = sourceDate.resourceId;
                    items.remove(selected);
                    items.add(selected, sourceDate1);
                }
                // Closed only after both branches have read it.
                cursor.close();

                adapter.notifyDataSetChanged();
            }
            break;
            case RingToneType.RING_TONE_TYPE_HIGH_TEMP: {
                for (RingToneItemData item : highTempOriginSrc) {
                    items.add(item);
                }

                Cursor cursor = iDBUtils.rawQuery("select * from HighTempRingTone where phone_number = ?", new String[]{iApplication.phoneNumber__});
                if (!cursor.moveToFirst()) {
                    Log.i("体温贴", "HighTempRingTone 表无数据");

                    selected = 0;

                    RingToneItemData sourceDate = items.get(selected);

                    RingToneItemData sourceDate1 = new RingToneItemData();
                    sourceDate1.displayName = sourceDate.displayName;
                    sourceDate1.actualName = sourceDate.actualName;
                    sourceDate1.isSelected = !sourceDate.isSelected;
                    sourceDate1.resourceId = sourceDate.resourceId;
                    items.remove(selected);
                    items.add(selected, sourceDate1);
                }

                if (cursor.moveToFirst()) {
                    Log.i("体温贴", "HighTempRingTone 表有数据");

                    String displayName = cursor.getString(cursor.getColumnIndex("display_name"));

                    selected = 0;
                    for (int i = 0; i < lowBatteryOriginSrc.size(); i++) {
                        if (displayName.equals(lowBatteryOriginSrc.get(i).displayName)) {
                            selected = i;
                        }
                    }

                    RingToneItemData sourceDate = items.get(selected);
                    RingToneItemData sourceDate1 = new RingToneItemData();
                    sourceDate1.displayName = sourceDate.displayName;
                    sourceDate1.actualName = sourceDate.actualName;
                    sourceDate1.isSelected = !sourceDate.isSelected;
                    sourceDate1.resourceId = sourceDate.resourceId;
                    items.remove(selected);
                    items.add(selected, sourceDate1);
                }
                cursor.close();

                adapter.notifyDataSetChanged();
            }
            break;
            case RingToneType.RING_TONE_TYPE_BLUETOOTH_DISCONNECT: {
                for (RingToneItemData item : bluetoothDisconnectOriginSrc) {
                    items.add(item);
                }

                Cursor cursor = iDBUtils.rawQuery("select * from BluetoothDisconnectRingTone where phone_number = ?", new String[]{iApplication.phoneNumber__});
                if (!cursor.moveToFirst()) {
                    Log.i("体温贴", "BluetoothDisconnectRingTone 表无数据");

                    selected = 0;

                    RingToneItemData sourceDate = items.get(selected);
                    RingToneItemData sourceDate1 = new RingToneItemData();
                    sourceDate1.displayName = sourceDate.displayName;
                    sourceDate1.actualName = sourceDate.actualName;
                    sourceDate1.isSelected = !sourceDate.isSelected;
                    sourceDate1.resourceId = sourceDate.resourceId;
                    items.remove(selected);
                    items.add(selected, sourceDate1);
                }

                if (cursor.moveToFirst()) {
                    Log.i("体温贴", "BluetoothDisconnectRingTone 表有数据");

                    String displayName = cursor.getString(cursor.getColumnIndex("display_name"));

                    selected = 0;
                    for (int i = 0; i < lowBatteryOriginSrc.size(); i++) {
                        if (displayName.equals(lowBatteryOriginSrc.get(i).displayName)) {
                            selected = i;
                        }
                    }

                    RingToneItemData sourceDate = items.get(selected);
                    RingToneItemData sourceDate1 = new RingToneItemData();
                    sourceDate1.displayName = sourceDate.displayName;
                    sourceDate1.actualName = sourceDate.actualName;
                    sourceDate1.isSelected = !sourceDate.isSelected;
                    sourceDate1.resourceId = sourceDate.resourceId;
                    items.remove(selected);
                    items.add(selected, sourceDate1);
                }
                cursor.close();

                adapter.notifyDataSetChanged();
            }
            break;
        }
        // Stops the spinner whether the load came from initAllViews or from a pull.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backRel) {
            goBack();
        }
    }

    /**
     * Tapping the marked row only replays its sound; tapping another row moves the mark, saves the
     * choice and plays the new sound once, since looping is false. Example: with selected 0, a tap
     * on position 2 turns items[0] into an unmarked copy, sets selected to 2, turns items[2] into
     * a marked copy, then saves and plays items[2].
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (selected == position) {
            Log.i("体温贴", "相同项");
            playerInitialize(items.get(selected).resourceId, false);
        } else {
            // The old row is unmarked first, while selected still points at it; flipping its true
            // gives false.
            RingToneItemData sourceData = items.get(selected);
            RingToneItemData sourceData1 = new RingToneItemData();
            sourceData1.displayName = sourceData.displayName;
            sourceData1.actualName = sourceData.actualName;
            sourceData1.isSelected = !sourceData.isSelected;
            sourceData1.resourceId = sourceData.resourceId;
            items.remove(selected);
            items.add(selected, sourceData1);

            selected = position;

            RingToneItemData sourceData2 = items.get(selected);
            RingToneItemData sourceData3 = new RingToneItemData();
            sourceData3.displayName = sourceData2.displayName;
            sourceData3.actualName = sourceData2.actualName;
            sourceData3.isSelected = !sourceData2.isSelected;
            sourceData3.resourceId = sourceData2.resourceId;
            items.remove(selected);
            items.add(selected, sourceData3);

            // One refresh after both swaps redraws both rows.
            adapter.notifyDataSetChanged();

            // Persists the newly marked row's names into the table for this alarm kind.
            switch (iSerializable__.ringToneType) {
                case RingToneType.RING_TONE_TYPE_LOW_BATTERY:
                    saveLowBattery(sourceData3.displayName, sourceData3.actualName);
                    break;
                case RingToneType.RING_TONE_TYPE_HIGH_TEMP:
                    saveHighTemp(sourceData3.displayName, sourceData3.actualName);
                    break;
                case RingToneType.RING_TONE_TYPE_BLUETOOTH_DISCONNECT:
                    saveBluetoothDisconnect(sourceData3.displayName, sourceData3.actualName);
                    break;
            }
            playerInitialize(sourceData3.resourceId, false);
        }
    }

    /**
     * Keeps one row per phone number: with no row it inserts phone_number, display_name and
     * actual_name; with exactly one it updates the two names on that row; with two or more nothing
     * is written. An insert result of -1 is logged as failure, and an update counts as success
     * only when exactly one row changed.
     */
    private void saveLowBattery(String displayName, String actualName) {
        Cursor cursor = iDBUtils.rawQuery("select * from LowBatteryRingTone where phone_number = ?", new String[]{iApplication.phoneNumber__});

        if (cursor.getCount() == 0) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("phone_number", iApplication.phoneNumber__);
            contentValues.put("display_name", displayName);
            contentValues.put("actual_name", actualName);

            long ret = iDBUtils.insert("LowBatteryRingTone", null, contentValues);

            if (ret == -1) {
                Log.i("体温贴", "LowBatteryRingTone（表）插入失败");
            } else {
                Log.i("体温贴", "LowBatteryRingTone（表）插入成功");
            }
        } else if (cursor.getCount() == 1) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("display_name", displayName);
            contentValues.put("actual_name", actualName);

            String[] updateArgs = {iApplication.phoneNumber__};

            int ret = iDBUtils.update("LowBatteryRingTone", contentValues, "phone_number = ?", updateArgs);

            if (ret == 1) {
                Log.i("体温贴", "LowBatteryRingTone（表）更新成功");
            } else {
                Log.i("体温贴", "LowBatteryRingTone（表）更新失败");
            }
        }
        cursor.close();
    }

    /**
     * Same insert-or-update steps as saveLowBattery, on the HighTempRingTone table.
     */
    private void saveHighTemp(String displayName, String actualName) {
        Cursor cursor = iDBUtils.rawQuery("select * from HighTempRingTone where phone_number = ?", new String[]{iApplication.phoneNumber__});

        if (cursor.getCount() == 0) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("phone_number", iApplication.phoneNumber__);
            contentValues.put("display_name", displayName);
            contentValues.put("actual_name", actualName);

            long ret = iDBUtils.insert("HighTempRingTone", null, contentValues);

            if (ret == -1) {
                Log.i("体温贴", "HighTempRingTone（表）插入失败");
            } else {
                Log.i("体温贴", "HighTempRingTone（表）插入成功");
            }
        } else if (cursor.getCount() == 1) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("display_name", displayName);
            contentValues.put("actual_name", actualName);

            String[] updateArgs = {iApplication.phoneNumber__};

            int ret = iDBUtils.update("HighTempRingTone", contentValues, "phone_number = ?", updateArgs);

            if (ret == 1) {
                Log.i("体温贴", "HighTempRingTone（表）更新成功");
            } else {
                Log.i("体温贴", "HighTempRingTone（表）更新失败");
            }
        }
        cursor.close();
    }

    /**
     * Same insert-or-update steps as saveLowBattery, on the BluetoothDisconnectRingTone table.
     */
    private void saveBluetoothDisconnect(String displayName, String actualName) {
        Cursor cursor = iDBUtils.rawQuery("select * from BluetoothDisconnectRingTone where phone_number = ?", new String[]{iApplication.phoneNumber__});

        if (cursor.getCount() == 0) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("phone_number", iApplication.phoneNumber__);
            contentValues.put("display_name", displayName);
            contentValues.put("actual_name", actualName);

            long ret = iDBUtils.insert("BluetoothDisconnectRingTone", null, contentValues);

            if (ret == -1) {
                Log.i("体温贴", "BluetoothDisconnectRingTone（表）插入失败");
            } else {
                Log.i("体温贴", "BluetoothDisconnectRingTone（表）插入成功");
            }
        } else if (cursor.getCount() == 1) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("display_name", displayName);
            contentValues.put("actual_name", actualName);

            String[] updateArgs = {iApplication.phoneNumber__};

            int ret = iDBUtils.update("BluetoothDisconnectRingTone", contentValues, "phone_number = ?", updateArgs);

            if (ret == 1) {
                Log.i("体温贴", "BluetoothDisconnectRingTone（表）更新成功");
            } else {
                Log.i("体温贴", "BluetoothDisconnectRingTone（表）更新失败");
            }
        }
        cursor.close();
    }

    /**
     * Creates a fresh player for every call. The previous player is stopped first when it is still
     * playing, and released in any case.
     */
    private void playerInitialize(int resourceId, boolean looping) {
        if (mediaPlayer == null) {
            Log.i("体温贴", "mediaPlayer 为空");
        }
        // A playing player is paused and stopped before release, then set to null so the next
        // check skips it.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Log.i("体温贴", "mediaPlayer 不为空且正在播放");
            mediaPlayer.pause();
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // A player that exists but is not playing, such as one whose sound has ended, is released
        // here.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // The new player is built from the raw sound resource and started at once.
        mediaPlayer = MediaPlayer.create(RingToneActivity.this, resourceId);
        mediaPlayer.setLooping(looping);
        mediaPlayer.start();
    }

    /**
     * Shows the shared progress dialog with the given text; hideHud dismisses the same dialog.
     */
    private void showHud(String str) {
        m_pDialog.setTips(str);
        m_pDialog.show();
    }

    private void hideHud() {
        m_pDialog.dismiss();
    }

    private void showToast(String str) {
        Toast.makeText(RingToneActivity.this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name in the android package and
     * returns it in pixels; if the name is not found, getIdentifier gives 0 and
     * getDimensionPixelSize throws Resources.NotFoundException.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
    }

    /**
     * Undoes the addActivity from gConfiguration, reports RESULT_CANCELED and closes the screen;
     * the choice was already saved when the row was tapped.
     */
    private void goBack() {
        iApplication.removeSingleActivity(this);
        this.setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    private void gotoNext(Class nextActivity, @Nullable ISerializable iSerializable) {
        // Passes the serializable under the same iSerializable key that gConfiguration reads.
        this.startActivity(new Intent(RingToneActivity.this, nextActivity).putExtra("iSerializable", iSerializable));
    }
}
