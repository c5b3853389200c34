package com.pridenor.temperature.Controller.Link.SearchDevice;

import android.Manifest;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFSwipeRefreshLayout.MFSwipeRefreshLayout;
import com.pridenor.temperature.Controller.Link.Scan.ScanActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.SettingActivity;
import com.pridenor.temperature.R;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.util.ArrayList;
import java.util.List;

/**
 * Device search screen. A scan button opens the camera-based ScanActivity, and a switch runs a
 * Bluetooth scan into the list. Both first disconnect a device that is still connected instead of
 * scanning.
 */
public class SearchDeviceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener, PopupWindow.OnDismissListener {

    private MFSwipeRefreshLayout swipeRefreshLayout;
    /**
     * This list backs adapter. Every change to it is followed by adapter.notifyDataSetChanged() so
     * the list view stays in step.
     */
    private List<SearchDeviceItemData> items = new ArrayList<>();
    private RelativeLayout settingRel;
    private RelativeLayout tempMonitoringRel;
    private RelativeLayout scanRel;
    private RelativeLayout backRel;
    private TextView switchtv;
    private SearchDeviceListViewAdapter adapter;
    private Button setb;

    private IApplication iApplication;
    /**
     * Null means no device has been kept. Null and STATE_DISCONNECTED lead to the same scan path
     * in both buttons.
     */
    private BleDevice bleDevice__;
    /**
     * Records which button started a disconnect: 0 for none, 1 for the scan switch, 2 for the scan
     * button. It is always assigned before disconnect() is called, so the value is already set
     * when the disconnect result arrives.
     */
    private int disconnectFrom = 0;

    private String number__ = "";
    private String uuid__ = "";
    private String mac__ = "";

    /**
     * No data is fetched here. It only stops the pull-to-refresh indicator if one is showing.
     */
    private void loadData() {
        if (swipeRefreshLayout.isRefreshing()){
            // 停止刷新
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.backRel:
                goBack();
                break;
            case R.id.settingRel:  //跳转设置界面
                gotoNext(SettingActivity.class,null);
                break;

            // Camera permission is requested first. Only once it is granted is location requested
            // (API 23 and up), then Bluetooth support and enablement are checked. Each failure
            // ends with a toast and nothing else.
            case R.id.scanRel:

                //CAMERA检测
                AndPermission.with(SearchDeviceActivity.this).runtime().permission(Manifest.permission.CAMERA).onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        //LOCATION检测
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            AndPermission.with(SearchDeviceActivity.this).runtime().permission(Manifest.permission.ACCESS_COARSE_LOCATION).onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> data) {
                                    if (!BleManager.getInstance().isSupportBle()) {
                                        showToast("不支持蓝牙");
                                        return;
                                    }
                                    if (!BleManager.getInstance().isBlueEnable()) {
                                        showToast("蓝牙未开启");
                                        return;
                                    }
                                    Log.i("体温贴","蓝牙已开启");
                                    if(bleDevice__ == null){
                                        Log.i("体温贴","没有连接过");
                                        disconnectFrom = 0;
                                        iApplication.isScanBackByMonitor = true;
                                        iApplication.scanResult = "";

                                        Intent intent = new Intent(SearchDeviceActivity.this, ScanActivity.class);
                                        startActivityForResult(intent, 101);
                                    }else{
                                        Log.i("体温贴","连接过");
                                        // Only a disconnected device opens the scanner. Connecting
                                        // and disconnecting states just show a toast. A connected
                                        // device is disconnected instead, so the scanner opens on
                                        // a later tap.
                                        if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTED){   //断开了
                                            Log.i("体温贴","已经断开了");
                                            disconnectFrom = 0;
                                            // isScanBackByMonitor and scanResult are reset before
                                            // every launch of ScanActivity. Its answer comes back
                                            // under request code 101, the same code used in all
                                            // four launch sites.
                                            iApplication.isScanBackByMonitor = true;
                                            iApplication.scanResult = "";

                                            Intent intent = new Intent(SearchDeviceActivity.this, ScanActivity.class);
                                            startActivityForResult(intent, 101);
                                        }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTING){ //连接中
                                            Log.i("体温贴","连接中...");
                                            showToast("连接中，请稍等...");
                                        }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTED){ //已连接
                                            Log.i("体温贴","已连接");
                                            // 2 marks this disconnect as started from the scan
                                            // button; the switch uses 1.
                                            disconnectFrom = 2;
                                            showHud("断开中...");
                                            BleManager.getInstance().disconnect(bleDevice__);
                                        }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTING){ //断开中
                                            Log.i("体温贴","断开中...");
                                            showToast("断开中，请稍等...");
                                        }
                                    }
                                }
                            }).onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> data) {
                                    showToast("请先开启定位权限！");
                                }
                            }).start();

                        } else {
                            // Before API 23, permissions are granted at install time, so the same
                            // Bluetooth checks run without a runtime location request.
                            Log.i("体温贴", "系统不高于 6.0");
                            if (!BleManager.getInstance().isSupportBle()) {
                                showToast("不支持蓝牙");
                                return;
                            }
                            if (!BleManager.getInstance().isBlueEnable()) {
                                showToast("蓝牙未开启");
                                return;
                            }
                            Log.i("体温贴","蓝牙已开启");
                            if(bleDevice__ == null){
                                Log.i("体温贴","没有连接过");
                                disconnectFrom = 0;
                                iApplication.isScanBackByMonitor = true;
                                iApplication.scanResult = "";

                                Intent intent = new Intent(SearchDeviceActivity.this, ScanActivity.class);
                                startActivityForResult(intent, 101);
                            }else{
                                Log.i("体温贴","连接过");
                                if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTED){   //断开了
                                    Log.i("体温贴","已经断开了");
                                    disconnectFrom = 0;
                                    iApplication.isScanBackByMonitor = true;
                                    iApplication.scanResult = "";

                                    Intent intent = new Intent(SearchDeviceActivity.this, ScanActivity.class);
                                    startActivityForResult(intent, 101);
                                }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTING){ //连接中
                                    Log.i("体温贴","连接中...");
                                    showToast("连接中，请稍等...");
                                }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTED){ //已连接
                                    Log.i("体温贴","已连接");
                                    disconnectFrom = 2;
                                    showHud("断开中...");
                                    BleManager.getInstance().disconnect(bleDevice__);
                                }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTING){ //断开中
                                    Log.i("体温贴","断开中...");
                                    showToast("断开中，请稍等...");
                                }
                            }

                        }
                    }
                }).onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        //拒绝

                        showToast("请先开启相机权限！");
                    }
                }).start();


                break;
            case R.id.switchtv: //蓝牙扫描开关

                // Same location permission and Bluetooth checks as the scan button, without the
                // camera step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {   //6.0以上

                    AndPermission.with(SearchDeviceActivity.this).runtime().permission(Manifest.permission.ACCESS_COARSE_LOCATION).onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            if (!BleManager.getInstance().isSupportBle()) {
                                showToast("不支持蓝牙");
                                return;
                            }
                            if (!BleManager.getInstance().isBlueEnable()) {
                                showToast("蓝牙未开启");
                                return;
                            }
                            Log.i("体温贴","蓝牙已开启");
                            if(bleDevice__ == null){
                                Log.i("体温贴","没有连接过");
                                disconnectFrom = 0;
                                // The monitoring panel is hidden and old results are dropped
                                // before scanning, so the list only holds devices found from this
                                // tap on.
                                tempMonitoringRel.setVisibility(View.INVISIBLE);
                                items.clear();
                                adapter.notifyDataSetChanged();

                                // A scan already running is left alone rather than started twice.
                                // Only an idle scanner is started with bleScanCallback.
                                if(BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){  //正在扫描
                                    Log.i("体温贴","正在扫描中...");
                                }else{  //不在扫描
                                    Log.i("体温贴","不在扫描");
                                    BleManager.getInstance().scan(bleScanCallback);
                                }


                            }else{
                                Log.i("体温贴","连接过");
                                if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTED){   //断开了
                                    Log.i("体温贴","已经断开了");
                                    disconnectFrom = 0;
                                    tempMonitoringRel.setVisibility(View.INVISIBLE);
                                    items.clear();
                                    adapter.notifyDataSetChanged();

                                    if(BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){  //正在扫描
                                        Log.i("体温贴","正在扫描中...");
                                    }else{  //不在扫描
                                        Log.i("体温贴","不在扫描");
                                        BleManager.getInstance().scan(bleScanCallback);
                                    }
                                }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTING){ //连接中
                                    Log.i("体温贴","连接中...");
                                    showToast("连接中，请稍等...");
                                }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTED){ //已连接
                                    Log.i("体温贴","已连接");
                                    // 1 marks a disconnect started by the scan switch.
                                    disconnectFrom = 1;
                                    showHud("断开中...");
                                    BleManager.getInstance().disconnect(bleDevice__);
                                }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTING){ //断开中
                                    Log.i("体温贴","断开中...");
                                    showToast("断开中，请稍等...");
                                }
                            }


                        }
                    }).onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            //拒绝
                            showToast("请先开启定位权限！");
                        }
                    }).start();
                } else {
                    Log.i("体温贴", "系统不高于 6.0");
                    if (!BleManager.getInstance().isSupportBle()) {
                        showToast("不支持蓝牙");
                        return;
                    }
                    if (!BleManager.getInstance().isBlueEnable()) {
                        showToast("蓝牙未开启");
                        return;
                    }
                    Log.i("体温贴","蓝牙已开启");
                    if(bleDevice__ == null){
                        Log.i("体温贴","没有连接过");
                        disconnectFrom = 0;
                        tempMonitoringRel.setVisibility(View.INVISIBLE);
                        items.clear();
                        adapter.notifyDataSetChanged();

                        if(BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){  //正在扫描
                            Log.i("体温贴","正在扫描中...");
                        }else{  //不在扫描
                            Log.i("体温贴","不在扫描");
                            BleManager.getInstance().scan(bleScanCallback);
                        }


                    }else{
                        Log.i("体温贴","连接过");
                        if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTED){   //断开了
                            Log.i("体温贴","已经断开了");
                            disconnectFrom = 0;
                            tempMonitoringRel.setVisibility(View.INVISIBLE);
                            items.clear();
                            adapter.notifyDataSetChanged();

                            if(BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING){  //正在扫描
                                Log.i("体温贴","正在扫描中...");
                            }else{  //不在扫描
                                Log.i("体温贴","不在扫描");
                                BleManager.getInstance().scan(bleScanCallback);
                            }
                        }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTING){ //连接中
                            Log.i("体温贴","连接中...");
                            showToast("连接中，请稍等...");
                        }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTED){ //已连接
                            Log.i("体温贴","已连接");
                            disconnectFrom = 1;
                            showHud("断开中...");
                            BleManager.getInstance().disconnect(bleDevice__);
                        }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTING){ //断开中
                            Log.i("体温贴","断开中...");
                            showToast("断开中，请稍等...");
                        }
                    }
                }
                break;
            case R.id.setb:
                showNoneEffect(v);
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The hud is shown before connect() because the connection outcome is reported later
        // through bleGattCallback.
        showHud("连接中...");
        // position indexes items directly, so items must match what the adapter is currently
        // showing.
        SearchDeviceItemData itemData = items.get(position);
        BleDevice bleDevice = itemData.bleDevice;
        BleManager.getInstance().connect(bleDevice, bleGattCallback);

        uuid__ = itemData.uuid;
        mac__ = itemData.mac;
        // Keeps everything from index 8 onward. For example, a 12-character value keeps its last 4
        // characters. mac__ must be at least 8 characters long, or substring throws
        // StringIndexOutOfBoundsException.
        number__ = mac__.substring(8);


    }
}
