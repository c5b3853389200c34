package com.pridenor.temperature.Controller.Link.SearchDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFSwipeRefreshLayout.MFSwipeRefreshLayout;
import com.pridenor.temperature.Controller.Link.Scan.ScanActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records.RecordsPopupDialog;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records.RecordsPopupItemData;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone.RingToneItemData;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.CustomProgressDialog.CustomProgressDialog;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Scans for named BLE devices, lists them strongest first, and reacts to connect, disconnect and
 * location updates. What happens after a disconnect depends on disconnectFrom.
 */
public class SearchDeviceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener, PopupWindow.OnDismissListener {
    public static final int REQUEST_CODE = 101;
    private List<SearchDeviceItemData> items = new ArrayList<SearchDeviceItemData>();
    private SearchDeviceListViewAdapter adapter;
    private RelativeLayout backRel;
    private TextView titletv;
    private TextView tipstv;
    private ImageView backImageView;
    private IApplication iApplication;
    private ListView listView;
    private RelativeLayout tempMonitoringRel;
    private TextView statustv;
    private TextView deviceNametv;
    private RelativeLayout scanRel;
    private TextView currTemptv;
    private TextView batteryPercentagetv;
    private TextView hithTemptv;
    private Button configb;
    private PopupWindow popupWindow;
    private MFSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Picker choices run from 37.0°C to 40.0°C in 0.5° steps, seven entries in all.
     */
    private String[] tempList = new String[]{"37.0°C", "37.5°C", "38.0°C", "38.5°C", "39.0°C", "39.5°C", "40.0°C"};
    private NumberPicker numberPicker;
    private Button setb;
    private List<RingToneItemData> lowBatteryOriginSrc = new ArrayList<RingToneItemData>();
    private List<RingToneItemData> highTempOriginSrc = new ArrayList<RingToneItemData>();
    private List<RingToneItemData> bluetoothDisconnectOriginSrc = new ArrayList<RingToneItemData>();
    private String number__ = "";
    private String uuid__ = "";
    private String mac__ = "";
    private String serverVersion = "";
    private String rawPath = "";
    private String localVersion = "";
    private String localPath = "";
    private byte[] localData = null;
    private int bluetoothServices = 0;
    private boolean isStartWriteTo = false;
    private int currPackage = 0;
    private int packageSize = 16;
    private int totalPackages = 0;
    private List<RecordsPopupItemData> items__ = new ArrayList<RecordsPopupItemData>();
    private boolean isShowRecords = false;
    private long currentTimeMillis__ = 0;
    private String dateStr__ = "";
    private double temperature__ = 0.0;
    private CustomProgressDialog m_pDialog;

    private BSAccessHandler iBSAccessHandler;
    private UploadStatusBR uploadStatusBR;
    private UploadStatusByFailureBR uploadStatusByFailureBR;
    private UploadStatusWarningBR uploadStatusWarningBR;

    /**
     * Reason for the next disconnect, as the switch in onDisConnected reads it: 0 is passive
     * (reconnect), 1 rescans, 2 opens the scanner, 3 is a timeout and 4 is logout. Branches 1 to 4
     * reset it to 0, so any later drop counts as passive again.
     */
    private int disconnectFrom = 0;
    private RelativeLayout reverseRel;
    private RelativeLayout rightRel;
    private RelativeLayout settingRel;
    private TextView switchtv;
    private RelativeLayout recordsRel;
    private RecordsPopupDialog recordsPopupDialog;
    private BluetoothGatt gatt__;
    private LineChart mLineChar;
    private View mfNavTop;
    private View reverseTop;
    private View reverseTop666;
    private LineDataSet set1;
    private List<Double> warningSrc = new ArrayList<Double>();
    private String tempWarningTemp;
    private ImageView imageV;
    private BleDevice bleDevice__;
    private FirmwareUpgradeLogBR firmwareUpgradeLogBR;
    private FirmwareBR firmwareBR;
    private Date date__;
    private DBUtils iDBUtils;
    private String warningTemp;
    private ISerializable iSerializable__;
    private LocationManager locationManager;
    private double latitude;
    private double longitude;

    /* ------------------------------------------------------------------ */
    /* Bluetooth scan callback */

    private BleScanCallback bleScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {

        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            // Devices that report no name never reach the list.
            if (bleDevice.getName() == null) return;
            SearchDeviceItemData itemData = new SearchDeviceItemData();
            itemData.resourceId = R.drawable.search_device_bluetooth;
            itemData.title = bleDevice.getName() + " " + getMac(bleDevice.getMac());
            itemData.bleDevice = bleDevice;
            itemData.rssi = bleDevice.getRssi();
            itemData.uuid = "";
            itemData.mac = getMac(bleDevice.getMac());
            // Names containing ':' are not added, but the list is still re-sorted and refreshed
            // below.
            if (!bleDevice.getName().contains(":")) {
                // Each named report is appended as a new entry, and nothing here removes an
                // earlier entry for the same device.
                items.add(itemData);
            }
            // strongest signal first
            Comparator comparator = new Comparator<SearchDeviceItemData>() {
                @Override
                public int compare(SearchDeviceItemData arg0, SearchDeviceItemData arg1) {
                    // Sorts by descending RSSI. For -40 and -70 dBm, compare(-70 item, -40 item) =
                    // -40 - (-70) = 30, so the -40 device comes first. RSSI values are small
                    // negatives, so the subtraction cannot overflow.
                    return arg1.rssi - arg0.rssi;
                }
            };
            Collections.sort(items, comparator);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {

        }
    };

    /* ------------------------------------------------------------------ */
    /* Bluetooth connect callback */

    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            Log.i("体温贴", "开始连接");
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            Log.i("体温贴", "连接失败 " + exception.getDescription());
            hideHud();
            showToast("连接失败");
            statustv.setText("未连接");
            deviceNametv.setText(getResources().getText(R.string.default_text));
            imageV.setImageResource(R.drawable.cyan111);

            currTemptv.setText(getResources().getText(R.string.default_text));
            batteryPercentagetv.setText(getResources().getText(R.string.default_text));
            // Scanning stops once an attempt has failed, so later results cannot change the list
            // under the user.
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
        }

        @Override
        public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
            Log.i("体温贴", "连接成功");
            hideHud();
            showToast("连接成功");
            tempMonitoringRel.setVisibility(View.VISIBLE);
             statustv.setText("已连接");
            // A connected device may have no name, so "未命名" is shown instead.
            String name = bleDevice.getName() == null ? "未命名" : bleDevice.getName();
            deviceNametv.setText(name + " " + number__);
            // Scanning stops once a device is connected.
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
            // bleDevice__ is set before loadConnectedPeripheral and gatt__ before
            // loadFirmwareUpgrade. Any read of these fields inside those calls depends on this
            // order.
            bleDevice__ = bleDevice;
            loadConnectedPeripheral();
            gatt__ = gatt;
            loadFirmwareUpgrade();
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            Log.i("体温贴", "断开连接");
            hideHud();
            showToast("断开连接");
            statustv.setText("未连接");
            deviceNametv.setText(getResources().getText(R.string.default_text));
            imageV.setImageResource(R.drawable.cyan111);

            currTemptv.setText(getResources().getText(R.string.default_text));
            batteryPercentagetv.setText(getResources().getText(R.string.default_text));

            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }

            // The disconnect has already been shown above. Only the follow-up action varies with
            // disconnectFrom.
            switch (disconnectFrom) {
                case 0:
                    Log.i("体温贴", "被动断开连接");
                    // bleDevice__ is set only in onConnectSuccess, so null here means no
                    // connection was ever made.
                    if (bleDevice__ == null) {
                        Log.i("体温贴", "没有连接过");
                    } else {
                        Log.i("体温贴", "连接过");
                        // A reconnect is tried only when uuid__ or mac__ has been filled in.
                        if (uuid__.equals("") && mac__.equals("")) {
                            Log.i("体温贴", "信息不全");
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            AndPermission.with(SearchDeviceActivity.this)
                                    .runtime()
                                    .permission("android.permission.ACCESS_COARSE_LOCATION")
                                    .onGranted(new Action<List<String>>() {
                                        @Override
                                        public void onAction(List<String> permissions) {
                                            if (!BleManager.getInstance().isSupportBle()) {
                                                showToast("不支持蓝牙");
                                                return;
                                            }
                                            if (!BleManager.getInstance().isBlueEnable()) {
                                                showToast("蓝牙未开启");
                                                return;
                                            }
                                            Log.i("体温贴", "蓝牙已开启");
                                            showHud("连接中...");
                                            // This reuses the same callback. A failed attempt ends
                                            // in onConnectFail, and a later drop returns here with
                                            // disconnectFrom still 0 and retries.
                                            BleManager.getInstance().connect(bleDevice__, bleGattCallback);
                                        }
                                    })
                                    .onDenied(new Action<List<String>>() {
                                        @Override
                                        public void onAction(List<String> permissions) {
                                            showToast("请先开启定位权限！");
                                        }
                                    })
                                    .start();
                        } else {
                            Log.i("体温贴", "系统不高于 6.0");
                            // Below Android 6.0 there is no runtime request, but the same support
                            // and enable checks apply before reconnecting.
                            if (!BleManager.getInstance().isSupportBle()) {
                                showToast("不支持蓝牙");
                                return;
                            }
                            if (!BleManager.getInstance().isBlueEnable()) {
                                showToast("蓝牙未开启");
                                return;
                            }
                            Log.i("体温贴", "蓝牙已开启");
                            showHud("连接中...");
                            BleManager.getInstance().connect(bleDevice__, bleGattCallback);
                        }
                    }
                    break;
                case 1:
                    // The reset comes first so that only this one disconnect takes this branch.
                    disconnectFrom = 0;
                    tempMonitoringRel.setVisibility(View.INVISIBLE);

                    // The old results are dropped before a fresh scan fills the list again.
                    items.clear();
                    adapter.notifyDataSetChanged();
                    // A new scan starts only if none is running already.
                    if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                        Log.i("体温贴", "正在扫描中...");
                    } else {
                        BleManager.getInstance().scan(bleScanCallback);
                    }
                    break;
                case 2:
                    disconnectFrom = 0;
                    iApplication.isScanBackByMonitor = true;
                    // Cleared before ScanActivity starts. Its answer comes back under
                    // REQUEST_CODE.
                    iApplication.scanResult = "";
                    Intent intentScan = new Intent(SearchDeviceActivity.this, ScanActivity.class);
                    startActivityForResult(intentScan, REQUEST_CODE);
                    break;
                case 3:
                    disconnectFrom = 0;
                    Log.i("体温贴", "超时断开连接");
                    break;
                case 4:
                    disconnectFrom = 0;
                    Log.i("体温贴", "退出登录断开连接");
                default:
                    break;
            }

            // The disconnect tone plays for every branch above unless an alarm ringtone is active.
            if (iApplication.isRingTone) {
                Log.i("体温贴", "有报警铃声时，屏蔽其他提示音");
            } else {
                loadBluetoothDisconnectRingTone();
            }
        }
    };

    /* ------------------------------------------------------------------ */
    /* Location callback */

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location arg0) {
            Log.i("体温贴", "lat " + arg0.getLatitude() + " lng " + arg0.getLongitude());
            // These keep the last reported fix and stay 0.0 until the first update arrives.
            latitude = arg0.getLatitude();
            longitude = arg0.getLongitude();
        }

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }
    };

}
