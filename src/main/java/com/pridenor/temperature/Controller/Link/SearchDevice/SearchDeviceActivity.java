/*
 * Connects to one body-temperature patch over Bluetooth LE and monitors it. The patch is found by
 * scanning, by tapping a list row, by a QR-scanned MAC or by a MAC in the launching intent. Once
 * linked, it subscribes to temperature and battery values and shows them as text, an image per
 * tenth of a degree, a five-point chart and a banner with today's high-temperature count. Each
 * reading passes a per-phone upload throttle and a threshold check that can start a looping alarm.
 * A background service started by intent does the network calls, and its results come back as
 * broadcasts that write local records or move the firmware flow on. The field bluetoothServices
 * selects which services loadGatt touches, and disconnectFrom tells onDisConnected whether to
 * reconnect, rescan, open the scanner or do nothing.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice;
import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Constants.Constants;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavLayout;
import com.pridenor.temperature.Controller.Common.MFNav.MFNavRight;
import com.pridenor.temperature.Controller.Common.MFSwipeRefreshLayout.MFSwipeRefreshLayout;
import com.pridenor.temperature.Controller.Link.Scan.ScanActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records.RecordsPopupDialog;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records.RecordsPopupItemData;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records.SendingStatus;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone.RingToneItemData;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.SettingActivity;
import com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.TempWarning.TempWarningActivity;
import com.pridenor.temperature.Controller.Login.LoginActivity;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.CustomProgressDialog.CustomProgressDialog;
import com.pridenor.temperature.Utils.DBUtils.DBUtils;
import com.pridenor.temperature.Utils.NetworkUtils.GetType;
import com.pridenor.temperature.Utils.NetworkUtils.PostType;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, list-item, touch and popup-dismiss listener. onTouch returns
 * false, so the popup's touch interceptor lets every touch go through to normal handling.
 */
public class SearchDeviceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener, PopupWindow.OnDismissListener {
    /**
     * Request code for ScanActivity. onActivityResult only reads results that carry this code and
     * non-null data.
     */
    public static final int REQUEST_CODE = 101;
    /**
     * Scan results shown in the device list. The adapter wraps this same list object, so it is
     * cleared and refilled in place and redrawn with notifyDataSetChanged rather than replaced.
     */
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
    //当前传播的temp
    private TextView currTemptv;
    private TextView batteryPercentagetv;
    private TextView hithTemptv;
    private Button configb;
    private PopupWindow popupWindow;
    private MFSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Threshold labels for the picker. A picker value v shows tempList[v - 1]. showNoneEffect
     * finds a stored label with a binary search, so the order must stay ascending. Index 2,
     * "38.0°C", is the default.
     */
    private String[] tempList = new String[]{"37.0°C", "37.5°C", "38.0°C", "38.5°C", "39.0°C", "39.5°C", "40.0°C"};
    private NumberPicker numberPicker;
    //设置按钮
    private Button setb;
    /**
     * Built-in tones for low battery, high temperature and disconnect. Entry 0 of each list is
     * played when the phone has saved no choice.
     */
    private List<RingToneItemData> lowBatteryOriginSrc = new ArrayList<RingToneItemData>();
    private List<RingToneItemData> highTempOriginSrc = new ArrayList<RingToneItemData>();
    private List<RingToneItemData> bluetoothDisconnectOriginSrc = new ArrayList<RingToneItemData>();
    /**
     * Last four characters of the device MAC, shown after the device name. A 12-character MAC such
     * as "AABBCCDDEEFF" gives "EEFF".
     */
    private String number__ = "";
    /**
     * Identity of the patch being connected, saved to ConnectedPeripheral on success.
     * onDisConnected only reconnects on its own when at least one of uuid__ and mac__ is
     * non-empty.
     */
    private String uuid__ = "";
    private String mac__ = "";
    /**
     * Version and download path from the /firmware reply handled by FirmwareBR. The version is
     * compared as plain text with the one read from the device.
     */
    private String serverVersion = "";
    private String rawPath = "";
    /**
     * Version string read from the device, plus the path and bytes of the downloaded image that
     * the upgrade packets are cut from.
     */
    private String localVersion = "";
    private String localPath = "";
    private byte[] localData = null;
    /**
     * Current stage of the GATT walk. loadGatt only acts on the services matching this value, so
     * every caller sets it right before calling loadGatt.
     */
    private int bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_NONE;
    /**
     * Upgrade progress. isStartWriteTo turns true after the first 16-byte write succeeds, and it
     * gates the block writes that follow. currPackage indexes 16-byte slices of localData.
     * totalPackages is localData.length / 16, so a 1000-byte image gives 62.
     */
    private boolean isStartWriteTo = false;
    private int currPackage = 0;
    private int packageSize = 16;
    private int totalPackages = 0;
    /**
     * Today's records for the records popup, rebuilt by loadRecords. isShowRecords tells
     * saveRecords whether an open popup must be refreshed.
     */
    private List<RecordsPopupItemData> items__ = new ArrayList<RecordsPopupItemData>();
    private boolean isShowRecords = false;
    /**
     * Values of the last normal upload, stored by uploadStatus. The result receivers use them to
     * write the record and to send the single retry with the same time and temperature.
     */
    private long currentTimeMillis__ = 0;
    private String dateStr__ = "";
    private double temperature__ = 0.0;
    private CustomProgressDialog m_pDialog;

    /**
     * Main-thread handler, wrapped in a Messenger and sent with every service request. onDestroy
     * clears its pending messages.
     */
    private BSAccessHandler iBSAccessHandler;
    private UploadStatusBR uploadStatusBR;
    private UploadStatusByFailureBR uploadStatusByFailureBR;
    private UploadStatusWarningBR uploadStatusWarningBR;

    /**
     * Reason for the next disconnect. onDisConnected branches on it and resets each requested
     * reason to DISCONNECT_FROM_INACTIVE. That value stands for a drop nobody asked for, and it
     * triggers a reconnect.
     */
    private int disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
    private RelativeLayout reverseRel;
    private RelativeLayout rightRel;
    private RelativeLayout settingRel;
    private TextView switchtv;
    private RelativeLayout recordsRel;
    private RecordsPopupDialog recordsPopupDialog;
    /**
     * GATT handle of the connected patch. loadGatt walks its services, and FirmwareBR returns
     * early while it is still null.
     */
    private BluetoothGatt gatt__;
    private LineChart mLineChar;
    private View mfNavTop;
    private View reverseTop;
    private View reverseTop666;
    /**
     * Dataset reused by setData once the chart has data, so later loads replace its entries
     * instead of adding more lines.
     */
    private LineDataSet set1;
    //高温预警
    private List<Double> warningSrc = new ArrayList<Double>();
    /**
     * Label picked on the wheel but not yet confirmed. An empty value means the wheel was not
     * moved, and confirming then falls back to tempList[2].
     */
    private String tempWarningTemp;
    private ImageView imageV;
    /**
     * Device from the last successful connection. Nothing in this class clears it after a
     * disconnect, so the null checks across the class treat null as "never connected".
     */
    private BleDevice bleDevice__;
    private FirmwareUpgradeLogBR firmwareUpgradeLogBR;
    private FirmwareBR firmwareBR;
    /**
     * Date of the last normal upload, kept together with the other retry fields.
     */
    private Date date__;
    private DBUtils iDBUtils;
    /**
     * Confirmed threshold. saveWarningTemp writes this value.
     */
    private String warningTemp;
    private ISerializable iSerializable__;
    private LocationManager locationManager;
    /**
     * Last network-provider fix. Both values stay 0 until the first update arrives, and every
     * upload and UploadStatus row carries them.
     */
    private double latitude;
    private double longitude;

    /* ------------------------------------------------------------------ */
    /* Bluetooth scan callback */

    private BleScanCallback bleScanCallback = new BleScanCallback() {
        // Scan start and finish are ignored, so the device list only changes inside onScanning.
        @Override
        public void onScanStarted(boolean success) {

        }

        // Called for each device the scanner reports. Devices with no name are dropped, and so are
        // names containing ":". Each kept device becomes a row titled with its name and colon-free
        // MAC, and then the whole list is sorted again and redrawn.
        @Override
        public void onScanning(BleDevice bleDevice) {
            if (bleDevice.getName() == null) return;
            SearchDeviceItemData itemData = new SearchDeviceItemData();
            itemData.resourceId = R.drawable.search_device_bluetooth;
            // getMac strips the colons from the scanner's MAC, so "AA:BB:CC:DD:EE:FF" becomes
            // "AABBCCDDEEFF". The row's mac is stored in the same form, so onItemClick can cut
            // number__ from it.
            itemData.title = bleDevice.getName() + " " + getMac(bleDevice.getMac());
            itemData.bleDevice = bleDevice;
            itemData.rssi = bleDevice.getRssi();
            itemData.uuid = "";
            itemData.mac = getMac(bleDevice.getMac());
            if (!bleDevice.getName().contains(":")) {
                items.add(itemData);
            }
            // strongest signal first
            Comparator comparator = new Comparator<SearchDeviceItemData>() {
                @Override
                public int compare(SearchDeviceItemData arg0, SearchDeviceItemData arg1) {
                    // Sorts by descending RSSI. For -40 against -70 this returns -70 - (-40) =
                    // -30, so the -40 device comes first.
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
        // Every connect call in the class passes this callback, and onDisConnected reuses it to
        // reconnect, so all link events for the patch arrive here.
        @Override
        public void onStartConnect() {
            Log.i("体温贴", "开始连接");
        }

        // Resets the status panel to the placeholder text and the idle image. No retry is started
        // here; BleManager's own retry count was set in gConfiguration.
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
            // Stops a scan that is still running, so no more rows are added behind the panel.
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
        }

        // Stops scanning, stores the device, logs it in ConnectedPeripheral and starts the
        // firmware check. gatt__ is assigned before loadFirmwareUpgrade because that call can
        // reach loadGatt at once, and loadGatt walks gatt__'s services.
        @Override
        public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {
            Log.i("体温贴", "连接成功");
            hideHud();
            showToast("连接成功");
            tempMonitoringRel.setVisibility(View.VISIBLE);
             statustv.setText("已连接");
            // A device that reports no name is shown as 未命名, followed by number__.
            String name = bleDevice.getName() == null ? "未命名" : bleDevice.getName();
            deviceNametv.setText(name + " " + number__);
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }
            // bleDevice__ stays set after later disconnects. The reconnect in onDisConnected and
            // the state checks behind the scan and switch buttons all rely on it.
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

            switch (disconnectFrom) {
                case DisconnectFrom.DISCONNECT_FROM_INACTIVE:
                    Log.i("体温贴", "被动断开连接");
                    // A reconnect needs a device that connected before and at least one stored
                    // identifier. Without them this branch only logs.
                    if (bleDevice__ == null) {
                        Log.i("体温贴", "没有连接过");
                    } else {
                        Log.i("体温贴", "连接过");
                        if (uuid__.equals("") && mac__.equals("")) {
                            Log.i("体温贴", "信息不全");
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // From Android 6.0 the coarse location permission is checked at
                            // runtime first. The reconnect runs inside the grant callback, after
                            // the support and enable checks.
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
                                            // Reconnects to the stored BleDevice with this same
                                            // callback, so a later drop comes back through this
                                            // method again.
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
                            // and enable checks apply before reconnecting. break leaves only the
                            // switch, so the disconnect tone below still plays.
                            if (!BleManager.getInstance().isSupportBle()) {
                                showToast("不支持蓝牙");
                                break;
                            }
                            if (!BleManager.getInstance().isBlueEnable()) {
                                showToast("蓝牙未开启");
                                break;
                            }
                            Log.i("体温贴", "蓝牙已开启");
                            showHud("连接中...");
                            BleManager.getInstance().connect(bleDevice__, bleGattCallback);
                        }
                    }
                    break;
                case DisconnectFrom.DISCONNECT_FROM_SWITCH:
                    // The flag is reset first, so a drop after the next connection counts as
                    // unrequested again.
                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                    tempMonitoringRel.setVisibility(View.INVISIBLE);

                    // Old results are cleared before the new scan, so the list only shows devices
                    // seen again.
                    items.clear();
                    adapter.notifyDataSetChanged();
                    if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                        Log.i("体温贴", "正在扫描中...");
                    } else {
                        // Starts a scan unless one is already running; a running scan keeps
                        // filling the list that was just cleared.
                        BleManager.getInstance().scan(bleScanCallback);
                    }
                    break;
                case DisconnectFrom.DISCONNECT_FROM_MONITOR_SCAN:
                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                    // Marks the scan as started from this screen, so onActivityResult accepts its
                    // result, and clears any earlier result.
                    iApplication.isScanBackByMonitor = true;
                    iApplication.scanResult = "";
                    Intent intentScan = new Intent(SearchDeviceActivity.this, ScanActivity.class);
                    // The scanner's result comes back to onActivityResult under REQUEST_CODE.
                    startActivityForResult(intentScan, REQUEST_CODE);
                    break;
                case DisconnectFrom.DISCONNECT_FROM_TIMEOUT:
                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                    Log.i("体温贴", "超时断开连接");
                    break;
                // Set by onResume on an account switch. Apart from the reset there is nothing to
                // do here, because onResume is already sending the user to login.
                case DisconnectFrom.DISCONNECT_FROM_QUIT:
                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                    Log.i("体温贴", "退出登录断开连接");
                default:
                    break;
            }

            // isRingTone is the application-wide flag for a sounding high-temperature alarm. While
            // it is set, the disconnect tone is skipped so it does not replace the alarm in the
            // shared player.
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
        // Only the latest coordinates are kept. Provider and status changes are ignored, so a
        // disabled provider leaves the last fix in place.
        @Override
        public void onLocationChanged(Location arg0) {
            Log.i("体温贴", "lat " + arg0.getLatitude() + " lng " + arg0.getLongitude());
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

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_device_layout);

        gConfiguration();
        setNav("");
        initAllViews();
        refreshData();

        switch (iSerializable__.from) {
            case 0:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AndPermission.with(this)
                            .runtime()
                            .permission("android.permission.ACCESS_COARSE_LOCATION")
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> data) {
                                    // Permission granted. Bluetooth support and the enabled state
                                    // are checked before scanning, and each failure only shows a
                                    // toast and leaves the list empty.
                                    if (!BleManager.getInstance().isSupportBle()) {
                                        showToast("不支持蓝牙");
                                        return;
                                    }

                                    if (!BleManager.getInstance().isBlueEnable()) {
                                        showToast("蓝牙未开启");
                                        return;
                                    }

                                    Log.i("体温贴", "蓝牙已开启");

                                    // A scan already in progress is left running instead of being
                                    // restarted.
                                    if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                                        Log.i("体温贴", "正在扫描中...");
                                    } else {
                                        Log.i("体温贴", "不在扫描&&&");
                                        BleManager.getInstance().scan(bleScanCallback);
                                    }
                                }
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> data) {
                                    showToast("请先开启定位权限！");
                                }
                            })
                            .start();
                } else {
                    if (!BleManager.getInstance().isSupportBle()) {
                        showToast("不支持蓝牙");
                        // break leaves only the switch, so loadTodayTemp, loadWarning and the
                        // three upload receivers below are still set up on this path.
                        break;
                    }

                    if (!BleManager.getInstance().isBlueEnable()) {
                        showToast("蓝牙未开启");
                        break;
                    }

                    Log.i("体温贴", "蓝牙已开启");

                    if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                        Log.i("体温贴", "正在扫描中...");
                    } else {
                        Log.i("体温贴", "不在扫描&&&");
                        BleManager.getInstance().scan(bleScanCallback);
                    }
                }
                break;
            case 1:
                Log.i("体温贴", "link扫描进入");
                break;
            case 2:
                // The panel and the progress HUD are shown before the permission and Bluetooth
                // checks, so each failure branch below hides the HUD again.
                tempMonitoringRel.setVisibility(View.VISIBLE);
                showHud("连接中...");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AndPermission.with(this)
                            .runtime()
                            .permission("android.permission.ACCESS_COARSE_LOCATION")
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> data) {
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

                                    Log.i("体温贴", "蓝牙已开启");

                                    // The MAC from the launch data is used without colons. The
                                    // loop below puts a colon after every second character, so
                                    // "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
                                    uuid__ = iSerializable__.uuid;
                                    mac__ = iSerializable__.mac;

                                    number__ = mac__.substring(8);

                                    char[] c = mac__.trim().toCharArray();
                                    StringBuilder stringBuilder = new StringBuilder();
                                    for (int i = 0; i < c.length; i++) {
                                        if (i % 2 == 0) {
                                            //偶数
                                            stringBuilder.append(c[i]);
                                        } else {
                                            //奇数
                                            stringBuilder.append(c[i]);
                                            stringBuilder.append(":");
                                        }
                                    }
                                    // The loop leaves a colon after the last pair, and this
                                    // removes it.
                                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                    Log.i("体温贴", "MAC地址 " + stringBuilder.toString());

                                    // Connects by address string instead of a scanned BleDevice,
                                    // so no scan has to run first.
                                    BleManager.getInstance().connect(stringBuilder.toString(), bleGattCallback);
                                }
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> data) {
                                    hideHud();
                                    showToast("请先开启定位权限！");
                                }
                            })
                            .start();
                } else {
                    if (!BleManager.getInstance().isSupportBle()) {
                        hideHud();
                        showToast("不支持蓝牙");
                        // This break leaves only the switch; today's temperature, the warning load
                        // and the upload receiver registrations that follow it still run.
                        break;
                    }

                    if (!BleManager.getInstance().isBlueEnable()) {
                        hideHud();
                        showToast("蓝牙未开启");
                        break;
                    }

                    Log.i("体温贴", "蓝牙已开启");

                    uuid__ = iSerializable__.uuid;
                    mac__ = iSerializable__.mac;

                    number__ = mac__.substring(8);

                    char[] c = mac__.trim().toCharArray();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < c.length; i++) {
                        if (i % 2 == 0) {
                            //偶数
                            stringBuilder.append(c[i]);
                        } else {
                            //奇数
                            stringBuilder.append(c[i]);
                            stringBuilder.append(":");
                        }
                    }
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    Log.i("体温贴", "MAC地址 " + stringBuilder.toString());

                    BleManager.getInstance().connect(stringBuilder.toString(), bleGattCallback);
                }
                break;
        }

        // Draws the chart from stored readings before any new reading arrives.
        loadTodayTemp();

        // loadWarning only uses the date part of dts, the first ten characters, to select today's
        // rows. The seconds value and the 0.0 temperature are not read there.
        Date date = new Date();
        long mileSeconds = System.currentTimeMillis() / 1000;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dts = sdf.format(date);

        loadWarning(date, mileSeconds, dts, 0.00d, dts.substring(0, 10));

        uploadStatusBR = new UploadStatusBR();

        // Result actions for normal uploads, warning uploads and retries. These receivers stay
        // registered for the whole life of the activity, unlike the firmware receivers, which are
        // registered in onResume and unregistered in onPause.
        IntentFilter filter = new IntentFilter("service.status.broadcast");
        registerReceiver(uploadStatusBR, filter);

        uploadStatusWarningBR = new UploadStatusWarningBR();

        IntentFilter filters = new IntentFilter("service.status.warning.broadcast");
        registerReceiver(uploadStatusWarningBR, filters);

        uploadStatusByFailureBR = new UploadStatusByFailureBR();

        IntentFilter filters_ = new IntentFilter("service.status.by.failure.broadcast");
        registerReceiver(uploadStatusByFailureBR, filters_);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        location__();

        // An empty result clears the link flag, so the block below does nothing.
        if (iApplication.isScanBackByLink) {
            if (iApplication.scanResult.length() == 0) {
                iApplication.isScanBackByLink = false;
                iApplication.scanResult = "";
            }
        }

        if (iApplication.isScanBackByLink) {
            if (iApplication.scanResult.length() > 0) {
                iApplication.isScanBackByLink = false;

                uuid__ = "";
                // The scanned text becomes mac__, and uuid__ is cleared because a QR code only
                // carries the address.
                mac__ = iApplication.scanResult;

                number__ = mac__.substring(8);

                // The panel and HUD are shown before the checks, and each failure branch hides the
                // HUD again.
                tempMonitoringRel.setVisibility(View.VISIBLE);
                showHud("连接中...");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AndPermission.with(this)
                            .runtime()
                            .permission("android.permission.ACCESS_COARSE_LOCATION")
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> data) {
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

                                    Log.i("体温贴", "蓝牙已开启");

                                    char[] c = iApplication.scanResult.trim().toCharArray();
                                    StringBuilder stringBuilder = new StringBuilder();
                                    for (int i = 0; i < c.length; i++) {
                                        if (i % 2 == 0) {
                                            //偶数
                                            stringBuilder.append(c[i]);
                                        } else {
                                            //奇数
                                            stringBuilder.append(c[i]);
                                            stringBuilder.append(":");
                                        }
                                    }
                                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                    Log.i("体温贴", "MAC地址 " + stringBuilder.toString());

                                    BleManager.getInstance().connect(stringBuilder.toString(), bleGattCallback);
                                }
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> data) {
                                    hideHud();
                                    showToast("请先开启定位权限！");
                                }
                            })
                            .start();
                } else {
                    if (!BleManager.getInstance().isSupportBle()) {
                        hideHud();
                        showToast("不支持蓝牙");
                        // No return here: the account-switch check and the firmware receiver
                        // registrations below still run on this path.
                    } else if (!BleManager.getInstance().isBlueEnable()) {
                        hideHud();
                        showToast("蓝牙未开启");
                    } else {
                        Log.i("体温贴", "蓝牙已开启");

                        char[] c = iApplication.scanResult.trim().toCharArray();
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < c.length; i++) {
                            if (i % 2 == 0) {
                                //偶数
                                stringBuilder.append(c[i]);
                            } else {
                                //奇数
                                stringBuilder.append(c[i]);
                                stringBuilder.append(":");
                            }
                        }
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        Log.i("体温贴", "MAC地址 " + stringBuilder.toString());

                        BleManager.getInstance().connect(stringBuilder.toString(), bleGattCallback);
                    }
                }
            }
        }

        // isChange marks an account switch. A link that is connected or still connecting is
        // dropped with DISCONNECT_FROM_QUIT so onDisConnected does not reconnect. Then every
        // tracked activity is removed and login opens.
        if (iApplication.isChange) {
            Log.i("体温贴", "切换账户");

            iApplication.isChange = false;
            if (bleDevice__ == null) {
                Log.i("体温贴", "没有连接过");
            } else {
                // A link that is already disconnected or disconnecting is left alone; only
                // connecting and connected links are dropped.
                if (BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i("体温贴", "已经断开了");
                } else if (BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTING) {
                    Log.i("体温贴", "连接中...");

                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_QUIT;
                    BleManager.getInstance().disconnect(bleDevice__);

                } else if (BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("体温贴", "已连接");

                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_QUIT;
                    BleManager.getInstance().disconnect(bleDevice__);
                } else if (BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTING) {
                    Log.i("体温贴", "断开中...");
                }
            }

            iApplication.removeAllActivities();
            gotoNext(LoginActivity.class, null);
        }

        // New receiver objects are made on each resume. Because onPause unregisters them, only one
        // pair is registered at a time.
        firmwareBR = new FirmwareBR();

        IntentFilter filters__ = new IntentFilter("service.firmware.broadcast");
        registerReceiver(firmwareBR, filters__);

        firmwareUpgradeLogBR = new FirmwareUpgradeLogBR();

        IntentFilter logFilter = new IntentFilter("service.firmware.upgrade.log.broadcast");
        registerReceiver(firmwareUpgradeLogBR, logFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        removeUpdates__();

        unregisterReceiver(firmwareBR);
        unregisterReceiver(firmwareUpgradeLogBR);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        iBSAccessHandler.removeCallbacksAndMessages(null);

        unregisterReceiver(uploadStatusBR);
        unregisterReceiver(uploadStatusWarningBR);
        unregisterReceiver(uploadStatusByFailureBR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && data !=null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                ///返回扫描结果
                if (bundle.getInt("result_type") == CodeUtils.RESULT_SUCCESS) {
                    String cont = bundle.getString("result_string");
                    // An empty success result is treated as no result and only clears the state.
                    if (iApplication.isScanBackByMonitor && cont.length() == 0) {
                        iApplication.isScanBackByMonitor = false;
                        iApplication.scanResult = "";
                    }
                    if (iApplication.isScanBackByMonitor && cont.length() > 0) {
                        iApplication.isScanBackByMonitor = false;
                        iApplication.scanResult = cont;

                        // The length is checked before any substring or colon insertion, so the
                        // 12-character rule protects both steps.
                        if (iApplication.scanResult.length() != 12) {
                            Log.i("体温贴", "不正确的二维码");
                            iApplication.isScanBackByMonitor = false;
                            iApplication.scanResult = "";
                            showToast("无法匹配");
                            return;
                        }
                        // uuid__ is cleared because the QR code only carries the address.
                        uuid__ = "";
                        mac__ = iApplication.scanResult ;
                        number__ = mac__.substring(8);
                        tempMonitoringRel.setVisibility(View.VISIBLE);

                        showHud("连接中...");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            AndPermission.with(this)
                                    .runtime()
                                    .permission("android.permission.ACCESS_COARSE_LOCATION")
                                    .onGranted(new Action<List<String>>() {
                                        @Override
                                        public void onAction(List<String> data) {
                                            //permission access success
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
                                    })
                                    .onDenied(new Action<List<String>>() {
                                        @Override
                                        public void onAction(List<String> data) {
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
                else if (bundle.getInt("result_type") == CodeUtils.RESULT_FAILED) {
                    iApplication.isScanBackByMonitor = false;
                    iApplication.scanResult = "";
                    showToast("读取二维码失败");
                }
            }
        }
    }

    /**
     * Builds the shared objects the rest of the class reads: the application, a main-looper
     * handler, the database helper, the launch data and the progress dialog. BleManager is set to
     * retry a failed connect once after 5000 ms and to time out operations after 5000 ms. The
     * warning labels start empty, and the three tone lists are built.
     */
    private void gConfiguration() {
        iApplication = ((IApplication) getApplication());
        iApplication.addActivity(this);
        iBSAccessHandler = new BSAccessHandler(this, Looper.getMainLooper());
        iDBUtils = DBUtils.getSharedInstance();
        // onCreate reads the from field of this object right after, so the launching intent has to
        // carry it under "iSerializable".
        iSerializable__ = (ISerializable) getIntent().getSerializableExtra("iSerializable");

        m_pDialog = CustomProgressDialog.createDialog(this);
        // The scan list is emptied before initAllViews creates the adapter over it.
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
        warningTemp = tempWarningTemp;
        //定位服务
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Coordinates start at 0 and keep that value in uploads until the first fix arrives.
        latitude = 0;
        longitude = 0;
        lowBattery();

        highTemp();

        bluetoothDisconnect();

    }

    /**
     * Three low-battery tones. The display names 铃声一, 铃声二 and 铃声三 match the lookup in
     * getLowBatteryResourceIdBydisplayName, and entry 0 is the default.
     */
    private void lowBattery() {
        lowBatteryOriginSrc.clear();
        RingToneItemData ringToneItemData0 = new RingToneItemData();
        ringToneItemData0.displayName = "铃声一";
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

    /**
     * Three high-temperature tones. The display names match getHighTempResourceIdBydisplayName,
     * and entry 0 plays when no choice is saved.
     */
    private void highTemp() {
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

    /**
     * Three disconnect tones. The display names match
     * getBluetoothDissconnectResourceIdBydisplayName, and entry 0 plays when no choice is saved.
     */
    private void bluetoothDisconnect() {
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
        // reverseRel must be found before layoutMFNavLayout runs, because that method adds the
        // inflated bar into it.
        reverseRel = (RelativeLayout) findViewById(R.id.reserveRel);

        //设置mfNavLayout的样式
        MFNavLayout mfNavLayout = new MFNavLayout();
        mfNavLayout.setMfNavLayout(MFNavLayout.MF_NAV_NORMAL_LAYOUT);

        //设置mfNavRight的样式
        MFNavRight mfNavRight = new MFNavRight();
        mfNavRight.setMfNavRight(MFNavRight.MF_NAV_RIGHT_NONE);

        // The bar title shown is the fixed text 搜索设备 passed here.
        layoutMFNav(mfNavLayout.getMfNavLayout(),mfNavRight.getMfNavRight(),"搜索设备");
    }

    /**
     * Passes straight through to layoutMFNavLayout.
     */
    private void layoutMFNav(int mfNavLayout, int rightType, String title) {
        layoutMFNavLayout(mfNavLayout, rightType,title);
    }

    /**
     * 设置navigation bar上的布局
     *
     * @param nLayoutType 导航条布局样式
     */
    private void layoutMFNavLayout(int nLayoutType, int rightType, String title) {
        // Only the normal layout type is built; any other type adds nothing to the container.
        if (nLayoutType == MFNavLayout.MF_NAV_NORMAL_LAYOUT) {
            View view = ((LayoutInflater) (getApplicationContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mf_nav_normal_layout, null);

            reverseRel.addView(view);
            reverseRel.setVisibility(View.VISIBLE);
            //设置返回键实现效果和背景
            backImageView = (ImageView) reverseRel.findViewById(R.id.backImageView);
            backImageView.setBackgroundResource(R.drawable.mfnav_back);


            //获取top点的高度
            mfNavTop = reverseRel.findViewById(R.id.mfNavTop);
            ViewGroup.LayoutParams params = mfNavTop.getLayoutParams();
            // Sizes the spacer to the status bar height, so the bar content sits below the status
            // bar.
            params.height = getStatusBarHeight(this);
            mfNavTop.setLayoutParams(params);


            //设置backRel

            backRel = (RelativeLayout) reverseRel.findViewById(R.id.backRel);
            backRel.setVisibility(View.VISIBLE);
            backRel.setClickable(true);
            // A tap on the back area reaches onClick, which calls goBack.
            backRel.setOnClickListener(SearchDeviceActivity.this);

            //设置title
            titletv = (TextView) reverseRel.findViewById(R.id.titletv);
            titletv.setText(title);


            rightRel = (RelativeLayout) reverseRel.findViewById(R.id.rightRel);
            // The right slot is hidden and not clickable; layoutMFNavRight has no body.
            rightRel.setVisibility(View.INVISIBLE);
            rightRel.setClickable(false);
            layoutMFNavRight(rightType);
        }

    }

    //界面主体初始化
    private void initAllViews(){
        // Binds the list, monitoring panel, buttons and chart. The adapter wraps the items field
        // directly, so changes to items only need notifyDataSetChanged. setRefreshing(true) is
        // followed by refreshData, which turns the indicator off again straight away.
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

        swipeRefreshLayout.measure(0, 0);
        //主动调用下拉刷新，显示下拉中
        swipeRefreshLayout.setRefreshing(true);
        //初始化事件
        initEvent();
        //加载数据
        refreshData();

        tempMonitoringRel = (RelativeLayout) this.findViewById(R.id.tempMonitoringRel);
        // Hidden until a connect starts. The connect paths show it and the switch path hides it
        // again.
        tempMonitoringRel.setVisibility(View.INVISIBLE);

        // Both spacers take the status bar height, like mfNavTop in the bar.
        reverseTop666 = this.findViewById(R.id.reverseTop666);
        ViewGroup.LayoutParams params666 = reverseTop666.getLayoutParams();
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
        // A tap on the switch text rescans through onClick.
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
        // The set button opens the threshold picker through showNoneEffect.
        setb.setOnClickListener(this);


        //底部的相关设置
        //设置按钮
        settingRel = (RelativeLayout) this.findViewById(R.id.settingRel);
        settingRel.setOnClickListener(this);


        //扫描按钮
        scanRel = (RelativeLayout) this.findViewById(R.id.scanRel);
        scanRel.setOnClickListener(this);

        //记录按钮
        recordsRel = (RelativeLayout) this.findViewById(R.id.recordsRel);
        recordsRel.setOnClickListener(this);


        mLineChar = (LineChart) this.findViewById(R.id.mLineChar);
        // The chart is display-only: touch, drag and scaling are turned off.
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

        // Created once here and reused each time the records button is tapped.
        recordsPopupDialog = RecordsPopupDialog.createPopupDialog(this);
    }

    //监听下拉刷新和上划加载更多
    private void initEvent() {
        // 下拉刷新监听器
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            // A pull only runs refreshData, which just ends the refresh indicator. Load-more and
            // scroll events do nothing.
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        //上拉加载监听器
        this.swipeRefreshLayout
                .setOnLoadMoreListener(new MFSwipeRefreshLayout.OnLoadMoreListener() {

                    @Override
                    public void onLoadMore() {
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

    /**
     * Only stops the refresh indicator when it is showing. The device list fills from the scan
     * callback, not from here.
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

            // Needs the camera permission for the QR scanner and, on Android 6.0 and later, the
            // coarse location permission as well.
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
                                    // With no link to drop, the scanner opens at once.
                                    // isScanBackByMonitor marks the scan so onActivityResult
                                    // handles its result.
                                    if(bleDevice__ == null){
                                        Log.i("体温贴","没有连接过");
                                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                        iApplication.isScanBackByMonitor = true;
                                        iApplication.scanResult = "";

                                        Intent intent = new Intent(SearchDeviceActivity.this, ScanActivity.class);
                                        startActivityForResult(intent, REQUEST_CODE);
                                    }else{
                                        Log.i("体温贴","连接过");
                                        if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTED){   //断开了
                                            Log.i("体温贴","已经断开了");
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                            iApplication.isScanBackByMonitor = true;
                                            iApplication.scanResult = "";

                                            Intent intent = new Intent(SearchDeviceActivity.this, ScanActivity.class);
                                            startActivityForResult(intent, REQUEST_CODE);
                                        }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTING){ //连接中
                                            Log.i("体温贴","连接中...");
                                            showToast("连接中，请稍等...");
                                        }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTED){ //已连接
                                            Log.i("体温贴","已连接");
                                            // The scanner is not opened here; onDisConnected opens
                                            // it once this disconnect completes.
                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_MONITOR_SCAN;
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
                                disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                iApplication.isScanBackByMonitor = true;
                                iApplication.scanResult = "";

                                Intent intent = new Intent(SearchDeviceActivity.this, ScanActivity.class);
                                startActivityForResult(intent, REQUEST_CODE);
                            }else{
                                Log.i("体温贴","连接过");
                                if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTED){   //断开了
                                    Log.i("体温贴","已经断开了");
                                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                    iApplication.isScanBackByMonitor = true;
                                    iApplication.scanResult = "";

                                    Intent intent = new Intent(SearchDeviceActivity.this, ScanActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE);
                                }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTING){ //连接中
                                    Log.i("体温贴","连接中...");
                                    showToast("连接中，请稍等...");
                                }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTED){ //已连接
                                    Log.i("体温贴","已连接");
                                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_MONITOR_SCAN;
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

                // The switch rescans for devices. When connected it first disconnects with
                // DISCONNECT_FROM_SWITCH, and onDisConnected then clears the list and starts the
                // scan.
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
                                disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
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
                                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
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
                                    disconnectFrom = DisconnectFrom.DISCONNECT_FROM_SWITCH;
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
                        disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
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
                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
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
                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_SWITCH;
                            showHud("断开中...");
                            BleManager.getInstance().disconnect(bleDevice__);
                        }else if(BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTING){ //断开中
                            Log.i("体温贴","断开中...");
                            showToast("断开中，请稍等...");
                        }
                    }
                }
                break;
            // Opens the threshold picker, anchored at the bottom of the screen.
            case R.id.setb:
                showNoneEffect(v);
                break;
            // Records are loaded before the popup shows. isShowRecords lets saveRecords refresh
            // the list while the popup is open.
            case R.id.recordsRel:
                loadRecords();
                showRecordsPopup();
                recordsPopupDialog.setListViewDataSource(items__);
                isShowRecords = true;
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showHud("连接中...");
        // position indexes the same list the adapter shows, so the device connected is the row
        // that was tapped.
        SearchDeviceItemData itemData = items.get(position);
        BleDevice bleDevice = itemData.bleDevice;
        BleManager.getInstance().connect(bleDevice, bleGattCallback);

        uuid__ = itemData.uuid;
        mac__ = itemData.mac;
        number__ = mac__.substring(8);


    }

    /**
     * 根据体温判断体温示意图
     */
    private int getNormalImagePathByTemp(double temperature) {
        // Below 34.0 gives the idle image and above 40.0 gives the top image. Otherwise the
        // temperature times ten, truncated to int, picks one image per tenth of a degree: 36.5
        // selects cyan365 and 40.0 selects cyan400.
        if (temperature < 34.0) {
            return R.drawable.cyan111;
        }
        if (temperature > 40.0) {
            return R.drawable.cyan999;
        }
        switch ((new Double(temperature * 10)).intValue()) {
            default:
                return R.drawable.cyan111;
            case 340:
                return R.drawable.cyan340;
            case 341:
                return R.drawable.cyan341;
            case 342:
                return R.drawable.cyan342;
            case 343:
                return R.drawable.cyan343;
            case 344:
                return R.drawable.cyan344;
            case 345:
                return R.drawable.cyan345;
            case 346:
                return R.drawable.cyan346;
            case 347:
                return R.drawable.cyan347;
            case 348:
                return R.drawable.cyan348;
            case 349:
                return R.drawable.cyan349;
            case 350:
                return R.drawable.cyan350;
            case 351:
                return R.drawable.cyan351;
            case 352:
                return R.drawable.cyan352;
            case 353:
                return R.drawable.cyan353;
            case 354:
                return R.drawable.cyan354;
            case 355:
                return R.drawable.cyan355;
            case 356:
                return R.drawable.cyan356;
            case 357:
                return R.drawable.cyan357;
            case 358:
                return R.drawable.cyan358;
            case 359:
                return R.drawable.cyan359;
            case 360:
                return R.drawable.cyan360;
            case 361:
                return R.drawable.cyan361;
            case 362:
                return R.drawable.cyan362;
            case 363:
                return R.drawable.cyan363;
            case 364:
                return R.drawable.cyan364;
            case 365:
                return R.drawable.cyan365;
            case 366:
                return R.drawable.cyan366;
            case 367:
                return R.drawable.cyan367;
            case 368:
                return R.drawable.cyan368;
            case 369:
                return R.drawable.cyan369;
            case 370:
                return R.drawable.cyan370;
            case 371:
                return R.drawable.cyan371;
            case 372:
                return R.drawable.cyan372;
            case 373:
                return R.drawable.cyan373;
            case 374:
                return R.drawable.cyan374;
            case 375:
                return R.drawable.cyan375;
            case 376:
                return R.drawable.cyan376;
            case 377:
                return R.drawable.cyan377;
            case 378:
                return R.drawable.cyan378;
            case 379:
                return R.drawable.cyan379;
            case 380:
                return R.drawable.cyan380;
            case 381:
                return R.drawable.cyan381;
            case 382:
                return R.drawable.cyan382;
            case 383:
                return R.drawable.cyan383;
            case 384:
                return R.drawable.cyan384;
            case 385:
                return R.drawable.cyan385;
            case 386:
                return R.drawable.cyan386;
            case 387:
                return R.drawable.cyan387;
            case 388:
                return R.drawable.cyan388;
            case 389:
                return R.drawable.cyan389;
            case 390:
                return R.drawable.cyan390;
            case 391:
                return R.drawable.cyan391;
            case 392:
                return R.drawable.cyan392;
            case 393:
                return R.drawable.cyan393;
            case 394:
                return R.drawable.cyan394;
            case 395:
                return R.drawable.cyan395;
            case 396:
                return R.drawable.cyan396;
            case 397:
                return R.drawable.cyan397;
            case 398:
                return R.drawable.cyan398;
            case 399:
                return R.drawable.cyan399;
            case 400:
                return R.drawable.cyan400;

        }

    }

    /**
     * Builds a bottom popup with a number picker over tempList and a confirm button. The wheel
     * starts at the stored threshold, or at 38.0°C when none is stored, and confirming saves the
     * choice for the current phone.
     */
    private void showNoneEffect(View view) {

        // Clear both values before queryWarningTemp so they stay "" when no row exists. The branch below then
        // shows the default entry instead of a value left over from an earlier popup.
        this.tempWarningTemp = "";
        this.warningTemp = this.tempWarningTemp;
        queryWarningTemp();

        LayoutInflater layoutInflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.g_pw_layout, null,
                false);

        // The popup is full width, as tall as its content, and focusable, so the picker and the
        // button receive input.
        this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);

        this.popupWindow.setFocusable(true);
        this.popupWindow.setTouchable(true);
        this.popupWindow.setTouchInterceptor(this);
        this.popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.button_clear_style));

        this.tipstv = (TextView) popupView.findViewById(R.id.tipstv);
        this.tipstv.setText("设置温度报警");

        this.numberPicker = (NumberPicker) popupView.findViewById(R.id.numberPicker);
        this.numberPicker.setDisplayedValues(this.tempList);
        // Picker values run from 1 to 7, one above the array index, because the displayed label
        // for value v is tempList[v - 1].
        this.numberPicker.setMinValue(1);
        this.numberPicker.setMaxValue(this.tempList.length);
        if (this.warningTemp.equals("")) {
            // Value 3 shows tempList[2], 38.0°C, which matches the fallback used when confirming.
            this.numberPicker.setValue(3);
        } else {
            // The binary search works because tempList is in ascending string order. "38.5°C" is
            // found at index 3, so the picker is set to 4.
            int position = Arrays.binarySearch(this.tempList, this.warningTemp);
            Log.i("体温贴", "warningTemp " + this.warningTemp + " position " + position);
            this.numberPicker.setValue(position + 1);
        }

        this.numberPicker.setWrapSelectorWheel(false);
        this.numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        this.numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.i("体温贴", tempList[oldVal - 1] + " - " + tempList[newVal - 1]);
                // Only moving the wheel changes tempWarningTemp. Confirming without a move keeps
                // the stored label from queryWarningTemp, or the empty value when none was stored.
                tempWarningTemp = tempList[newVal - 1];
            }
        });

        this.configb = (Button) popupView.findViewById(R.id.configb);
        this.configb.setText("确定");
        this.configb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first restores full window brightness through onDismiss, then the
                // threshold is saved.
                popupWindow.dismiss();

                if (tempWarningTemp.equals("")) {
                    tempWarningTemp = tempList[2];
                }

                warningTemp = tempWarningTemp;
                saveWarningTemp();

                showToast("设置成功");
            }
        });

        // Registers the dismiss listener that undoes the dimming, before the popup is shown.
        addBackground();

        this.popupWindow.setAnimationStyle(R.style.pwAnim);
        this.popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    private void addBackground() {
        // Dims the whole window to 70% while the popup is up; onDismiss sets it back to 1.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.7f;
        getWindow().setAttributes(lp);
        this.popupWindow.setOnDismissListener(this);
    }

    @Override
    public void onDismiss() {

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    private void queryWarningTemp() {
        // Reads the threshold label saved for the logged-in phone. With no row, both fields keep
        // the empty value set by showNoneEffect.
        Cursor cursor = this.iDBUtils.rawQuery("select * from TempWarning where phone_number = ?",
                new String[]{this.iApplication.phoneNumber__});

        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "TempWarning 表无数据");
        }
        if (cursor.moveToFirst()) {
            Log.i("体温贴", "TempWarning 表有数据");

            this.tempWarningTemp = cursor.getString(cursor
                    .getColumnIndex("warning_temp"));
            this.warningTemp = this.tempWarningTemp;
        }

        cursor.close();
    }

    private void saveWarningTemp() {
        // Saves warningTemp for the current phone. It inserts when no row exists and updates when
        // exactly one does; any other row count writes nothing.
        Cursor cursor = this.iDBUtils.rawQuery("select * from TempWarning where phone_number = ?",
                new String[]{this.iApplication.phoneNumber__});
        //插入数据
        if (cursor.getCount() == 0) {
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("phone_number", this.iApplication.phoneNumber__);
            localContentValues.put("warning_temp", this.warningTemp);

            if (this.iDBUtils.insert("TempWarning", null, localContentValues) == -1) {
                Log.i("体温贴", "TempWarning（表）插入失败");
            } else {
                Log.i("体温贴", "TempWarning（表）插入成功");
            }
        }

        //更新数据
        else if (cursor.getCount() == 1) {
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("warning_temp", warningTemp);

            String[] arrayOfString = {this.iApplication.phoneNumber__};
            int updatedRows = this.iDBUtils.update("TempWarning", localContentValues,
                    "phone_number = ?", arrayOfString);
            if (updatedRows == 1) {
                Log.i("体温贴", "TempWarning（表）更新成功");
            } else {
                Log.i("体温贴", "TempWarning（表）更新失败");
            }
        }

        cursor.close();

    }

    private void loadRecords() {
        // Rebuilds items__ from today's RecordsBy rows, newest first by sorted_key. trigger_time
        // holds only the yyyy-MM-dd part, so the first ten characters of the formatted time select
        // today.
        Date date = new Date();
        long currentTimeMillis__ = System.currentTimeMillis() / 1000;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr__ = dateFormat.format(date);
        String trigger_date__ = dateStr__.substring(0, 10);
        String time__ = dateStr__.substring(11);

        items__.clear();

        Cursor cursor = iDBUtils.rawQuery("select * from RecordsBy where trigger_time = ? order by sorted_key desc",
                new String[]{trigger_date__});

        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "RecordsBy 表无数据");
        }
        if (cursor.moveToFirst()) {
            Log.i("体温贴", "RecordsBy 表有 " + cursor.getCount() + " 条数据");

            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);

                RecordsPopupItemData itemData = new RecordsPopupItemData();
                itemData.time = cursor.getString(cursor.getColumnIndex("time"));
                // status is 0 for a normal upload and 1 for a retry, as written by the result
                // receivers. Both columns are read as text and parsed to int.
                itemData.status = Integer.parseInt(cursor.getString(cursor.getColumnIndex("status")));
                itemData.sendingStatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("sending_status")));
                itemData.msg = cursor.getString(cursor.getColumnIndex("msg"));
                items__.add(itemData);
            }
        }

        cursor.close();
    }

    private void showRecordsPopup() {
        // Prepares the list and the close action, sets the listener and shows the popup. The list
        // data is supplied by the caller right after.
        recordsPopupDialog.setListView();
        recordsPopupDialog.setClickAction();

        recordsPopupDialog.setOnPopUpDialogButtonClickListener(new RecordsPopupDialog.OnPopUpDialogButtonClickListener() {

            @Override
            public void closeButtonClick() {
                // Clearing isShowRecords stops saveRecords from reloading the list of a closed
                // popup.
                recordsPopupDialog.dismiss();
                isShowRecords = false;
            }

            @Override
            public void itemClick(final int position) {
                // Shows the row's message in a dialog that only its button can close.
                Log.i("体温贴", "&&&i " + items__.get(position).msg);
                AlertDialog.Builder dialog = new AlertDialog.Builder(SearchDeviceActivity.this);
                dialog.setTitle("Message");
                dialog.setMessage(items__.get(position).msg);
                dialog.setCancelable(false);
                dialog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });
                dialog.create().show();
            }
        });

        recordsPopupDialog.show();
    }

    private void saveRecords(Date date__, long currentTimeMillis__, String dateStr__,
                             double temperature__, int status__, int sending_status__, String msg__) {
        // dateStr__ has the form "yyyy-MM-dd HH:mm:ss". The first ten characters become
        // trigger_time, the day loadRecords filters on, and the part from index 11, "HH:mm:ss",
        // becomes the displayed time.
        String trigger_date__ = dateStr__.substring(0, 10);
        String time__ = dateStr__.substring(11);

        ContentValues localContentValues = new ContentValues();
        // sorted_key is the upload time in epoch seconds, which loadRecords uses to list records
        // newest first.
        localContentValues.put("sorted_key", currentTimeMillis__);
        localContentValues.put("time", time__);
        localContentValues.put("status", status__);
        localContentValues.put("sending_status", sending_status__);
        localContentValues.put("trigger_time", trigger_date__);
        localContentValues.put("msg", msg__);


        if (this.iDBUtils.insert("RecordsBy", null, localContentValues) == -1) {
            Log.i("体温贴", "RecordsBy（表）插入失败");
        } else {
            Log.i("体温贴", "RecordsBy（表）插入成功");
            // A record saved while the popup is open appears at once, because today's list is
            // reloaded and handed to the dialog.
            if (isShowRecords) { //弹窗显示
                Log.i("体温贴", "@@@显示中");

                loadRecords();
                recordsPopupDialog.setListViewDataSource(items__);

            } else {
                Log.i("体温贴", "@@@没显示");
            }
        }

    }

    private void loadUploadStatusPre(double temperature__) {

        // Throttles uploads per phone with the pre timestamp in UploadStatusPre. With no row, the
        // first reading inserts one and uploads. Later readings upload only when more than 60
        // seconds have passed: with pre = 1000, a reading at 1061 goes through but one at 1060
        // does not. Each upload also saves an UploadStatus row, which redraws the chart.
        Date date__ = new Date();
        long currentTimeMillis__ = System.currentTimeMillis() / 1000;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr__ = dateFormat.format(date__);

        Cursor cursor = this.iDBUtils.rawQuery("select * from UploadStatusPre where phone_number = ?",
                new String[]{this.iApplication.phoneNumber__});

        if (!cursor.moveToFirst()) {
            // pre is written before the upload starts, so readings in the next 60 seconds are held
            // back whatever the upload's outcome.
            saveUploadStatusPre(date__, currentTimeMillis__, dateStr__, temperature__);
            saveUploadStatus(date__, currentTimeMillis__, dateStr__, temperature__);
            uploadStatus(date__, currentTimeMillis__, dateStr__, temperature__);
        }
        if (cursor.moveToFirst()) {
            long pre__ = cursor.getLong(cursor.getColumnIndex("pre"));

            if ((currentTimeMillis__ - pre__) > 60) {
                /**大于1分钟，存数据库&普通上报**/
                Log.i("体温贴", "大于1分钟，存数据库&普通上报");

                updateUploadStatusPre(date__, currentTimeMillis__, dateStr__, temperature__);
                saveUploadStatus(date__, currentTimeMillis__, dateStr__, temperature__);
                uploadStatus(date__, currentTimeMillis__, dateStr__, temperature__);

            }

        }
        cursor.close();

    }

    /**
     * Creates the phone's throttle row, with pre set to the current time in epoch seconds.
     */
    private void saveUploadStatusPre(Date date__, long currentTimeMillis__, String dateStr__, double temperature__) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put("phone_number", this.iApplication.phoneNumber__);
        localContentValues.put("pre", currentTimeMillis__);

        if (this.iDBUtils.insert("UploadStatusPre", null, localContentValues) == -1) {

            Log.i("体温贴", "UploadStatusPre（表）插入失败");
        } else {
            Log.i("体温贴", "UploadStatusPre（表）插入成功");
        }

    }

    /**
     * Moves the throttle window forward for the current phone. An update count other than one is
     * logged as a failure.
     */
    private void updateUploadStatusPre(Date date__, long currentTimeMillis__, String dateStr__, double temperature__) {

        ContentValues localContentValues = new ContentValues();
        localContentValues.put("pre", currentTimeMillis__);

        String[] arrayOfString = {this.iApplication.phoneNumber__};
        int updatedRows = this.iDBUtils.update("UploadStatusPre", localContentValues,
                "phone_number = ?", arrayOfString);
        if (updatedRows == 1) {

            Log.i("体温贴", "UploadStatusPre（表）更新成功");
        } else {
            Log.i("体温贴", "UploadStatusPre（表）更新失败");
        }


    }

    /**
     * Keeps a local copy of each uploaded reading with its time and position. lat, lng and
     * temperature are stored as text. A successful insert redraws the chart with loadTodayTemp so
     * the new point appears.
     */
    private void saveUploadStatus(Date date, long currentSeconds, String currrentDateTime,
                                  double temperature){
        ContentValues contentValues = new ContentValues();
        contentValues.put("sorted_key",currentSeconds);
        contentValues.put("phone_number",iApplication.phoneNumber__);
        contentValues.put("last_update_time",currrentDateTime);
        contentValues.put("lat",String.valueOf(latitude));
        contentValues.put("lng",String.valueOf(longitude));
        contentValues.put("temperature",String.valueOf(temperature));
        long id = iDBUtils.insert("UploadStatus",null,contentValues);
        if (id == -1) {
            Log.i("体温贴","UploadStatus（表）插入失败");
        } else {
            Log.i("体温贴","UploadStatus（表）插入成功");
            loadTodayTemp();
        }
    }
    private void uploadStatus(Date date, long currentSeconds, String currrentDateTime,
                                  double temperature){
        // Remember the values so a failed upload can be retried
        this.date__ = date;
        this.currentTimeMillis__ = currentSeconds;
        this.dateStr__ = currrentDateTime;
        this.temperature__ = temperature;
        // The request travels as a serializable description to the service for action
        // service.accessService in this package. The Messenger lets that service send messages
        // back to iBSAccessHandler.
        ISerializable iSerializable = new ISerializable();
        Map<String,Object> body = new HashMap<String,Object>();
        // x_jwt is the token held by the application. The result receivers replace it when a reply
        // carries a new one.
        body.put("x_jwt",iApplication.x_jwt);
        body.put("lastUpdateTime",currrentDateTime);
        body.put("lat",latitude);
        body.put("lng",longitude);
        body.put("temperature",temperature);
        iSerializable.setWhat(Constants.WHAT_STATUS);
        iSerializable.setHttpType(Constants.HTTP_POST);
        iSerializable.setPostType(PostType.POST_TYPE_STATUS);
        iSerializable.setMethod("/status");
        iSerializable.setParameters(body);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable",iSerializable);
        Messenger messenger = new Messenger(iBSAccessHandler);
        intent.putExtra("messenger",messenger);
        // From Android 8.0 a background start must use startForegroundService, so the SDK level
        // picks the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("体温贴","@@@@@@Android 版本大于等于 8.0");
            startForegroundService(intent);
        } else {
            Log.i("体温贴","@@@@@@Android 版本小于8.0");
            startService(intent);
        }
    }

    private void uploadStatusByFailure(Date date, long currentSeconds, String currrentDateTime,
                              double temperature){
        // Resends the last normal upload under WHAT_STATUS_BY_FAILURE and
        // POST_TYPE_STATUS_BY_FAILURE, so it can be told apart from a first attempt. The body
        // takes the time and temperature from the stored fields. The receivers pass those same
        // fields as arguments, so both agree.
        ISerializable iSerializable = new ISerializable();
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("x_jwt",iApplication.x_jwt);
        body.put("lastUpdateTime",dateStr__);
        body.put("lat",latitude);
        body.put("lng",longitude);
        body.put("temperature",temperature__);
        iSerializable.setWhat(Constants.WHAT_STATUS_BY_FAILURE);
        iSerializable.setHttpType(Constants.HTTP_POST);
        iSerializable.setPostType(PostType.POST_TYPE_STATUS_BY_FAILURE);
        iSerializable.setMethod("/status");
        iSerializable.setParameters(body);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable",iSerializable);
        Messenger messenger = new Messenger(iBSAccessHandler);
        intent.putExtra("messenger",messenger);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("体温贴","@@@@@@Android 版本大于等于 8.0");
            startForegroundService(intent);
        } else {
            Log.i("体温贴","@@@@@@Android 版本小于8.0");
            startService(intent);
        }
    }

    private void loadTempWarning(double temperature){
        // Compares a reading with the phone's threshold and passes any reading at or above it to
        // loadRemindLaterPre. A stored label is turned into a number by getActualByDescription.
        // With "38.5°C", a reading of 38.5 qualifies and 38.4 does not.
        Date date1 = new Date();
        long currentTimeMillis1 = System.currentTimeMillis()/1000;
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr1 = format1.format(date1);
        Cursor cursor = iDBUtils.rawQuery("select * from TempWarning where phone_number = ?",
                new String[]{iApplication.phoneNumber__});
        // Without a configured threshold, 38°C is the default warning temperature
        if (!cursor.moveToFirst()){
            if (temperature >= 38){
                loadRemindLaterPre(date1,currentTimeMillis1,dateStr1,temperature);
            }
        }
        if (cursor.moveToFirst()){
            String temp = cursor.getString(cursor.getColumnIndex("warning_temp"));
            // getActualByDescription returns 0 for a label outside its list, so any reading of 0
            // or more would pass this test.
            if (temperature >= getActualByDescription(temp)){
                loadRemindLaterPre(date1,currentTimeMillis1,dateStr1,temperature);
            }
        }
        cursor.close();

    }

    private void loadRemindLaterPre(Date date,long currentSeconds, String currrentDateTime,
                                    double temperature){
        // With no RemindLaterPre row, the first alarm fires now. The row is saved, the warning is
        // uploaded and logged, and the looping alarm tone starts. In the foreground,
        // TempWarningActivity opens with the temperature; in the background, isTrigger and
        // backTemp are set instead. A sounding alarm (isRingTone) skips all of this. With a row,
        // loadRemindLater decides, using the stored pre.
        Cursor cursor = iDBUtils.rawQuery("select * from RemindLaterPre where phone_number = ?",
                new String[]{iApplication.phoneNumber__});
        if (!cursor.moveToFirst()){
            // isBackground is the application's flag for the app not being in front. Only the
            // foreground branch opens a screen.
            if (!iApplication.isBackground){
                if (!iApplication.isRingTone){
                    saveRemindlaterPre(date,currentSeconds,currrentDateTime,temperature);
                    uploadStatusWarning(date,currentSeconds,currrentDateTime,temperature);
                    saveUploadStatusWarning(date,currentSeconds,currrentDateTime,temperature);
                    // isRingTone is set before the tone starts. While it stays set, new alarms
                    // here and the battery and disconnect tones are all skipped.
                    iApplication.isRingTone = true;
                    loadHighTempRingTone(true);
                    ISerializable iSerializable = new ISerializable();
                    iSerializable.temperature = temperature;
                    gotoNext(TempWarningActivity.class,iSerializable);
                }
            } else {
                if (!iApplication.isRingTone){
                    saveRemindlaterPre(date,currentSeconds,currrentDateTime,temperature);
                    uploadStatusWarning(date,currentSeconds,currrentDateTime,temperature);
                    saveUploadStatusWarning(date,currentSeconds,currrentDateTime,temperature);
                    iApplication.isRingTone = true;
                    loadHighTempRingTone(true);
                    iApplication.isTrigger = true;
                    iApplication.backTemp = temperature;
                }
            }
        }
        if (cursor.moveToFirst()){
            loadRemindLater(date,currentSeconds,currrentDateTime,temperature,
                    cursor.getLong(cursor.getColumnIndex("pre")));
        }
        cursor.close();
    }

    /**
     * Stores the current time as the start of this phone's remind-later interval.
     */
    private void saveRemindlaterPre(Date date, long currentSeconds, String currrentDateTime,
                                 double temperature){
        ContentValues contentValues = new ContentValues();
        contentValues.put("phone_number",iApplication.phoneNumber__);
        contentValues.put("pre",currentSeconds);
        long id = iDBUtils.insert("RemindLaterPre",null,contentValues);
        if (id == -1) {
            Log.i("体温贴","RemindLaterPre（表）插入失败");
        } else {
            Log.i("体温贴","RemindLaterPre（表）插入成功");
        }
    }

    /**
     * Moves this phone's remind-later start to the given time. An update count other than one is
     * logged as a failure.
     */
    private void updateRemindLaterPre(Date date, long currentSeconds, String currrentDateTime,
                                      double temperature){
        ContentValues contentValues = new ContentValues();
        contentValues.put("pre",currentSeconds);
        String whereClause = "phone_number = ?";
        String[] whereArgs = new String[]{iApplication.phoneNumber__};
        int updatedRows = iDBUtils.update("RemindLaterPre",contentValues,whereClause,whereArgs);
        if (updatedRows == 1) {
            Log.i("体温贴","RemindLaterPre（表）更新成功");
        } else {
            Log.i("体温贴","RemindLaterPre（表）更新失败");
        }
    }

    // Raises the warning again once the configured remind-later interval since "pre" has passed
    private void loadRemindLater(Date date, long currentSeconds, String currrentDateTime,
                                  double temperature,long pre){
        // Without a RemindLater row the interval is the 15-second entry. With a row, its
        // remind_later label is converted by getSecByRemindLater. Once the interval has passed,
        // the alarm repeats with the same steps as the first one in loadRemindLaterPre. pre is
        // only read here, so the interval is measured from the stored start.
        Cursor cursor = iDBUtils.rawQuery("select * from RemindLater where phone_number = ?",
                new String[]{iApplication.phoneNumber__});
        if (!cursor.moveToFirst()){
            // With pre = 1000, a reading at 1015 repeats the alarm and one at 1014 does not.
            if ((currentSeconds - pre) >= getSecByRemindLater("15秒")){
                if (!iApplication.isBackground){
                    if (!iApplication.isRingTone){
                        uploadStatusWarning(date,currentSeconds,currrentDateTime,temperature);
                        saveUploadStatusWarning(date,currentSeconds,currrentDateTime,temperature);
                        iApplication.isRingTone = true;
                        loadHighTempRingTone(true);
                        ISerializable iSerializable = new ISerializable();
                        iSerializable.temperature = temperature;
                        gotoNext(TempWarningActivity.class,iSerializable);
                    }
                } else {
                    if (!iApplication.isRingTone){
                        uploadStatusWarning(date,currentSeconds,currrentDateTime,temperature);
                        saveUploadStatusWarning(date,currentSeconds,currrentDateTime,temperature);
                        iApplication.isRingTone = true;
                        loadHighTempRingTone(true);
                        iApplication.isTrigger = true;
                        iApplication.backTemp = temperature;
                    }
                }
            }
        }
        if (cursor.moveToFirst()){
            // currentSeconds and pre are both seconds since the epoch. For example, pre = 1000 and
            // currentSeconds = 1016 give 16. That meets a 15-second interval but not "5分钟" (300).
            if ((currentSeconds - pre) >= getSecByRemindLater(cursor.getString(cursor.getColumnIndexOrThrow("remind_later")))){
                if (!iApplication.isBackground){
                    if (!iApplication.isRingTone){
                        uploadStatusWarning(date,currentSeconds,currrentDateTime,temperature);
                        saveUploadStatusWarning(date,currentSeconds,currrentDateTime,temperature);
                        iApplication.isRingTone = true;
                        loadHighTempRingTone(true);
                        ISerializable iSerializable = new ISerializable();
                        iSerializable.temperature = temperature;
                        gotoNext(TempWarningActivity.class,iSerializable);
                    }
                } else {
                    if (!iApplication.isRingTone){
                        uploadStatusWarning(date,currentSeconds,currrentDateTime,temperature);
                        saveUploadStatusWarning(date,currentSeconds,currrentDateTime,temperature);
                        iApplication.isRingTone = true;
                        loadHighTempRingTone(true);
                        iApplication.isTrigger = true;
                        iApplication.backTemp = temperature;
                    }
                }
            }
        }
        cursor.close();
    }

    private void uploadStatusWarning(Date date, long currentSeconds, String currrentDateTime,
                                     double temperature){
        // Same request shape as uploadStatus plus isAlarm = 1, sent under WHAT_STATUS_WARNING. No
        // retry fields are stored for it.
        ISerializable iSerializable = new ISerializable();
        Map<String,Object> body = new HashMap<String,Object>();
        body.put("x_jwt",iApplication.x_jwt);
        body.put("isAlarm",1);
        body.put("lastUpdateTime",currrentDateTime);
        body.put("lat",latitude);
        body.put("lng",longitude);
        body.put("temperature",temperature);
        iSerializable.setWhat(Constants.WHAT_STATUS_WARNING);
        iSerializable.setHttpType(Constants.HTTP_POST);
        iSerializable.setPostType(PostType.POST_TYPE_STATUS_WARNING);
        iSerializable.setMethod("/status");
        iSerializable.setParameters(body);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable",iSerializable);
        Messenger messenger = new Messenger(iBSAccessHandler);
        intent.putExtra("messenger",messenger);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("体温贴","@@@@@@Android 版本大于等于 8.0");
            startForegroundService(intent);
        } else {
            Log.i("体温贴","@@@@@@Android 版本小于8.0");
            startService(intent);
        }
    }

    private void saveUploadStatusWarning(Date date, long currentSeconds, String currrentDateTime,
                                         double temperature){
        // Logs the alarm with its day in trigger_time. After a successful insert, loadWarning
        // recounts today's alarms so the banner shows the new count and peak.
        String day = currrentDateTime.substring(0,10);
        ContentValues contentValues = new ContentValues();
        contentValues.put("sorted_key",currentSeconds);
        contentValues.put("phone_number",iApplication.phoneNumber__);
        contentValues.put("last_update_time",currrentDateTime);
        contentValues.put("lat",String.valueOf(latitude));
        contentValues.put("lng",String.valueOf(longitude));
        contentValues.put("temperature",String.valueOf(temperature));
        contentValues.put("trigger_time",day);
        long id = iDBUtils.insert("UploadStatusWarning",null,contentValues);
        if (id == -1) {
            Log.i("体温贴","UploadStatusWarning（表）插入失败");
        } else {
            Log.i("体温贴","UploadStatusWarning（表）插入成功");
            loadWarning(date,currentSeconds,currrentDateTime,temperature,day);
        }
    }

    // Interval in seconds for a remind-later label; unknown labels fall back to 15 minutes
    private long getSecByRemindLater(String remindLater){
        // The default is 900 seconds for any label not listed. "BBQ" and "15秒" both give 15,
        // "10分钟" gives 600 and "60分钟" gives 3600.
        long second = 15*60;
        if (remindLater.equals("BBQ")){
            second = 15;
        } else if (remindLater.equals("15秒")){
            second = 15;
        } else if (remindLater.equals("5分钟")){
            second = 5*60;
        } else if (remindLater.equals("10分钟")){
            second = 10*60;
        } else if (remindLater.equals("15分钟")){
            second = 15*60;
        } else if (remindLater.equals("20分钟")){
            second = 20*60;
        } else if (remindLater.equals("30分钟")){
            second = 30*60;
        } else if (remindLater.equals("60分钟")){
            second = 60*60;
        }
        return second;
    }

    private double getActualByDescription(String description){
        // Maps the seven picker labels to their numeric values; any other string leaves 0.
        double temp = 0;
        if (description.equals("37.0°C")){
            temp = 37.0;
        } else if (description.equals("37.5°C")){
            temp = 37.5;
        } else if (description.equals("38.0°C")){
            temp = 38.0;
        } else if (description.equals("38.5°C")){
            temp = 38.5;
        } else if (description.equals("39.0°C")){
            temp = 39.0;
        } else if (description.equals("39.5°C")){
            temp = 39.5;
        } else if (description.equals("40.0°C")){
            temp = 40.0;
        }
        return temp;
    }

    private void loadLowBatteryRingTonePre(){
        // Limits the low-battery tone to once per 900 seconds per phone. The first low reading
        // plays it and stores pre. Later ones play only when the current time minus pre reaches
        // 900, so pre = 1000 allows 1900 but not 1899.
        Date date1 = new Date();
        long currentTimeMillis1 = System.currentTimeMillis()/1000;
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr1 = format1.format(date1);
        Cursor cursor = iDBUtils.rawQuery("select * from LowBatteryRingTonePre where phone_number = ?",
                new String[]{iApplication.phoneNumber__});
        if (!cursor.moveToFirst()){
            saveLowBatteryRingTonePre(date1,currentTimeMillis1,dateStr1,0);
            loadLowBatteryRingTone();
        }
        if (cursor.moveToFirst()){
            if ((currentTimeMillis1 - cursor.getLong(cursor.getColumnIndex("pre"))) >= getSecByRemindLater("15分钟")){
                Log.i("体温贴","到了呢");
                updateLowBatteryRingTonePre(date1,currentTimeMillis1,dateStr1,0);
                loadLowBatteryRingTone();
            }
        }
        cursor.close();
    }

    /**
     * Creates the phone's low-battery throttle row with pre set to the current epoch seconds.
     */
    private void saveLowBatteryRingTonePre(Date date, long currentSeconds, String currrentDateTime,
                                           double temperature){
        ContentValues contentValues = new ContentValues();
        contentValues.put("phone_number",iApplication.phoneNumber__);
        contentValues.put("pre",currentSeconds);
        long id = iDBUtils.insert("LowBatteryRingTonePre",null,contentValues);
        if (id == -1) {
            Log.i("体温贴","LowBatteryRingTonePre（表）插入失败");
        } else {
            Log.i("体温贴","LowBatteryRingTonePre（表）插入成功");
        }
    }

    /**
     * Moves the low-battery throttle start to the given time. An update count other than one is
     * logged as a failure.
     */
    private void updateLowBatteryRingTonePre(Date date, long currentSeconds, String currrentDateTime,
                                      double temperature){
        ContentValues contentValues = new ContentValues();
        contentValues.put("pre",currentSeconds);
        String whereClause = "phone_number = ?";
        String[] whereArgs = new String[]{iApplication.phoneNumber__};
        int updatedRows = iDBUtils.update("LowBatteryRingTonePre",contentValues,whereClause,whereArgs);
        if (updatedRows == 1) {
            Log.i("体温贴","LowBatteryRingTonePre（表）更新成功");
        } else {
            Log.i("体温贴","LowBatteryRingTonePre（表）更新失败");
        }
    }

    private void loadLowBatteryRingTone(){
        // Plays the tone the phone saved in LowBatteryRingTone once, without looping, or the first
        // built-in one when none is saved.
        Cursor cursor = iDBUtils.rawQuery("select * from LowBatteryRingTone where phone_number = ?",
                new String[]{iApplication.phoneNumber__});
        if (!cursor.moveToFirst()){
            playerInitialize(lowBatteryOriginSrc.get(0).resourceId,false);
        }
        if (cursor.moveToFirst()){
            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            playerInitialize(getLowBatteryResourceIdBydisplayName(displayName),false);
        }
        cursor.close();
    }

    /**
     * An unknown display name falls back to the first tone, the same as 铃声一.
     */
    private int getLowBatteryResourceIdBydisplayName(String displayName){
        int resourceId = R.raw.low_battery_ring_tone_man;
        if (displayName.equals("铃声一")){
            resourceId = R.raw.low_battery_ring_tone_man;
        } else if (displayName.equals("铃声二")){
            resourceId = R.raw.low_battery_ring_tone_women;
        } else if (displayName.equals("铃声三")){
            resourceId = R.raw.low_battery_ring_tone_boy;
        }
        return resourceId;
    }

    private void loadHighTempRingTone(boolean isLoop){
        // isLoop decides whether the alarm tone repeats; the alarm paths in this class pass true,
        // so it keeps sounding.
        Cursor cursor = iDBUtils.rawQuery("select * from HighTempRingTone where phone_number = ?",
                new String[]{iApplication.phoneNumber__});
        if (!cursor.moveToFirst()){
            playerInitialize(highTempOriginSrc.get(0).resourceId,isLoop);
        }
        if (cursor.moveToFirst()){
            String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            playerInitialize(getHighTempResourceIdBydisplayName(displayName),isLoop);
        }
        cursor.close();
    }

    /**
     * An unknown display name falls back to the first high-temperature tone.
     */
    private int getHighTempResourceIdBydisplayName(String displayName) {
        int id = R.raw.high_temp_ring_tone_man;
        if (displayName.equals("铃声一"))
            id = R.raw.high_temp_ring_tone_man;
        else if (displayName.equals("铃声二"))
            id = R.raw.high_temp_ring_tone_woman;
        else if (displayName.equals("铃声三"))
            id = R.raw.high_temp_ring_tone_boy;
        return id;
    }

    //蓝牙断开铃声
    private void loadBluetoothDisconnectRingTone() {
        // Plays the saved disconnect tone once, or the first built-in one when the phone has no
        // row.
        String sql = "select * from BluetoothDisconnectRingTone where phone_number = ?";
        Cursor cursor = iDBUtils.rawQuery(sql, new String[]{iApplication.phoneNumber__});
        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "BluetoothDisconnectRingTone 表无数据");
            playerInitialize(bluetoothDisconnectOriginSrc.get(0).resourceId, false);
        }
        if (cursor.moveToFirst()) {
            Log.i("体温贴", "BluetoothDisconnectRingTone 表有数据");
            int index = cursor.getColumnIndex("display_name");
            int resourceId = getBluetoothDissconnectResourceIdBydisplayName(cursor.getString(index));
            playerInitialize(resourceId, false);
        }
        cursor.close();
    }

    /**
     * An unknown display name falls back to the first disconnect tone.
     */
    private int getBluetoothDissconnectResourceIdBydisplayName(String displayName) {
        int id = R.raw.bluetooth_disconnect_ring_tone_man;
        if (displayName.equals("铃声一"))
            id = R.raw.bluetooth_disconnect_ring_tone_man;
        else if (displayName.equals("铃声二"))
            id = R.raw.bluetooth_disconnect_ring_tone_woman;
        else if (displayName.equals("铃声三"))
            id = R.raw.bluetooth_disconnect_ring_tone_boy;
        return id;
    }

    private void playerInitialize(int resourceId, boolean bool) {
        // Replaces the application-wide MediaPlayer, so only one tone sounds at a time across
        // screens. The old player is released, a new one is created from the raw resource, given
        // the loop flag in bool, and started.
        if (iApplication.mediaPlayer == null)
            Log.i("体温贴", "mediaPlayer 为空");
        // A tone that is still playing is stopped and released before the reference is replaced,
        // so it does not sound under the new one. One that has finished is released too.
        if (iApplication.mediaPlayer != null && iApplication.mediaPlayer.isPlaying()) {
            Log.i("体温贴", "&&&mediaPlayer 不为空且正在播放");
            iApplication.mediaPlayer.pause();
            iApplication.mediaPlayer.stop();
            iApplication.mediaPlayer.release();
            iApplication.mediaPlayer = null;
        }
        if (iApplication.mediaPlayer != null)
            iApplication.mediaPlayer.release();
        iApplication.mediaPlayer = MediaPlayer.create(this, resourceId);
        // A looping tone keeps playing until a later call to this method releases the player.
        iApplication.mediaPlayer.setLooping(bool);
        iApplication.mediaPlayer.start();
    }

    private void loadTodayTemp() {
        // Plots up to five of the newest UploadStatus rows, newest first by sorted_key, taken from
        // the whole table. With no rows the chart is left as it was.
        String sql = "select * from UploadStatus order by sorted_key desc";
        Cursor cursor = iDBUtils.rawQuery(sql, null);
        if (!cursor.moveToFirst())
            Log.i("体温贴", "##UploadStatus 表无数据");
        if (cursor.moveToFirst()) {
            Log.i("体温贴", "##UploadStatus 表有数据");
            Log.i("体温贴", "count " + cursor.getCount());
            // The two branches differ only in the cap: this one takes every row when there are
            // five or fewer, and the other stops at index 5.
            if (cursor.getCount() <= 5) {
                Log.i("体温贴", "##小于等于5个数据");
                ArrayList<Entry> values = new ArrayList<>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (cursor.moveToPosition(i)) {

                        String last_update_time = cursor.getString(cursor.getColumnIndex("last_update_time"));
                        last_update_time = last_update_time.substring(11, 16);
                        String string = cursor.getString(cursor.getColumnIndex("temperature"));
                        // temperature is stored as text by saveUploadStatus and is parsed back to
                        // a float for the y value here.
                        Double du = new Double(string);
                        Float float_du = new Float(du.doubleValue());
                        Entry entry = new Entry();

                        // X positions are fixed per row index (0, 20, 40, 60, 80), not taken from
                        // time, so the newest reading always sits at x = 0.
                        if (i == 0) {
                            entry.setX(0);
                            entry.setY(float_du);
                        } else if (i == 1) {
                            entry.setX(20);
                            entry.setY(float_du);
                        } else if (i == 2) {
                            entry.setX(40);
                            entry.setY(float_du);
                        } else if (i == 3) {
                            entry.setX(60);
                            entry.setY(float_du);
                        } else if (i == 4) {
                            entry.setX(80);
                            entry.setY(float_du);
                        }
                        values.add(entry);
                    }
                }
                setData(values);
                // animateX replays a 500 ms draw of the line each time the chart reloads.
                mLineChar.animateX(500);
                mLineChar.invalidate();
                mLineChar.getLegend().setForm(Legend.LegendForm.LINE);
            } else {
                Log.i("体温贴", "##大于5个数据");
                ArrayList<Entry> values = new ArrayList<>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    // Stops after five points, matching the five fixed x positions.
                    if (i == 5)
                        break;
                    if (cursor.moveToPosition(i)) {
                        String last_update_time = cursor.getString(cursor.getColumnIndex("last_update_time"));
                        last_update_time = last_update_time.substring(11, 16);
                        String string = cursor.getString(cursor.getColumnIndex("temperature"));
                        Double du = new Double(string);
                        Float float_du = new Float(du.doubleValue());
                        Entry entry = new Entry();

                        if (i == 0) {
                            entry.setX(0);
                            entry.setY(float_du);
                        } else if (i == 1) {
                            entry.setX(20);
                            entry.setY(float_du);
                        } else if (i == 2) {
                            entry.setX(40);
                            entry.setY(float_du);
                        } else if (i == 3) {
                            entry.setX(60);
                            entry.setY(float_du);
                        } else if (i == 4) {
                            entry.setX(80);
                            entry.setY(float_du);
                        }
                        values.add(entry);
                    }
                }
                setData(values);
                mLineChar.animateX(500);
                mLineChar.invalidate();
                mLineChar.getLegend().setForm(Legend.LegendForm.LINE);
            }

        }
        cursor.close();

    }

    private void setData(ArrayList<Entry> values) {
        // When the chart already has a dataset, its entries are replaced and both the data and the
        // chart are notified, so repeated loads keep a single line. The first call builds a
        // dashed, styled dataset instead.
        if (mLineChar.getData() != null && mLineChar.getData().getDataSetCount() > 0) {
            set1 = (LineDataSet) mLineChar.getData().getDataSetByIndex(0);
            set1.setValues(values);
            mLineChar.getData().notifyDataChanged();
            mLineChar.notifyDataSetChanged();
        } else {
            set1 = new LineDataSet(values, "");
            //设置线虚线
            set1.enableDashedLine(10f, 5f, 0f);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            //设置线颜色
            set1.setColor(getResources().getColor(R.color.groupTableViewBackgroundColor));
            //设置点颜色
            set1.setCircleColor(Color.BLACK);
            // 设置折线宽度
            set1.setLineWidth(1f);
            // 设置圆点大小
            set1.setCircleRadius(3f);
            // 设置圆点是否有洞
            set1.setDrawCircleHole(false);
            // 设置字体大小
            set1.setValueTextSize(9f);
            // 禁止填充
            set1.setDrawFilled(false);
            //折线图例 标签 设置
            set1.setFormLineWidth(1f);
            // intervals:长度必须为大于等于2且为偶数。
            // phase:表示绘制从第几个坐标开始。
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            //设置图例大小
            set1.setFormSize(15.f);
            if (Utils.getSDKInt() >= 18) {
                set1.setFillColor(Color.YELLOW);
            } else {
                set1.setFillColor(Color.BLACK);
            }
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            LineData data = new LineData(dataSets);
            mLineChar.setData(data);
        }
    }

    private ArrayList<Entry> changeYOrder(ArrayList<Entry> arrayList) {
        // Returns the entries in reverse order for lists of one to five; any other size gives an
        // empty list. [A, B, C] becomes [C, B, A] with the same Entry objects, so each keeps its x
        // value.
        Log.i("体温贴", "values " + arrayList.size());
        ArrayList<Entry> reverseValues = new ArrayList<>();
        if (arrayList.size() == 1) {
            Entry entry5 = arrayList.get(0);//原先的第一个
            Log.i("体温贴", String.valueOf(entry5.getY()));
            reverseValues.add(entry5);
        } else if (arrayList.size() == 2) {
            Entry entry2 = arrayList.get(0);//原先的第一个
            Entry entry1 = arrayList.get(1);//原先的第二个
            Log.i("体温贴", String.valueOf(entry2.getY()) + " " + String.valueOf(entry1.getY()));
            reverseValues.add(entry1);
            reverseValues.add(entry2);
        } else if (arrayList.size() == 3) {
            Entry entry3 = arrayList.get(0);//原先的第一个
            Entry entry2 = arrayList.get(1);//原先的第二个
            Entry entry1 = arrayList.get(2);//原先的第三个
            Log.i("体温贴", String.valueOf(entry3.getY()) + " " + String.valueOf(entry2.getY()) + " " + String.valueOf(entry1.getY()));
            reverseValues.add(entry1);
            reverseValues.add(entry2);
            reverseValues.add(entry3);
        } else if (arrayList.size() == 4) {
            Entry entry4 = arrayList.get(0);//原先的第一个
            Entry entry3 = arrayList.get(1);//原先的第二个
            Entry entry2 = arrayList.get(2);//原先的第三个
            Entry entry1 = arrayList.get(3);//原先的第四个
            reverseValues.add(entry1);
            reverseValues.add(entry2);
            reverseValues.add(entry3);
            reverseValues.add(entry4);
        } else if (arrayList.size() == 5) {
            Entry entry5 = arrayList.get(0);//原先的第一个
            Entry entry4 = arrayList.get(1);//原先的第二个
            Entry entry3 = arrayList.get(2);//原先的第三个
            Entry entry2 = arrayList.get(3);//原先的第四个
            Entry entry1 = arrayList.get(4);//原先的第五个
            reverseValues.add(entry1);
            reverseValues.add(entry2);
            reverseValues.add(entry3);
            reverseValues.add(entry4);
            reverseValues.add(entry5);
        }
        return reverseValues;
    }

    private void loadWarning(final Date date, long sortedKey, String dateTime, double temperature, String day) {
        // Only day is used: it selects today's UploadStatusWarning rows. With no rows the default
        // banner shows; otherwise the temperatures are sorted highest first and the banner shows
        // the count and the peak.
        String sql = "select * from UploadStatusWarning where trigger_time = ?";
        Cursor cursor = iDBUtils.rawQuery(sql, new String[]{day});
        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "UploadStatusWarning 表无数据");
            hithTemptv.setText("疫情期间一定要保重身体健康,注意防护");
        }
        if (cursor.moveToFirst()) {
            Log.i("体温贴", "UploadStatusWarning 表有" + cursor.getCount() + "条数据");
            // The list is cleared first so a recount does not add to the previous one.
            warningSrc.clear();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String string = cursor.getString(cursor.getColumnIndex("temperature"));
                warningSrc.add(new Double(string));
            }
            // 按温度从高到低排序
            Comparator<Double> comparator = new Comparator<Double>() {
                @Override
                public int compare(Double o1, Double o2) {
                    // Compares tenths truncated to int. 39.2 against 38.5 gives 385 - 392 = -7, so
                    // 39.2 sorts first. Values within the same tenth compare as equal.
                    int i = new Double(o1 * 10).intValue();
                    int j = new Double(o2 * 10).intValue();
                    return j - i;
                }
            };
            Collections.sort(warningSrc, comparator);
            // After the sort, get(0) is the highest value, printed as a Double such as 39.2.
            hithTemptv.setText("高温预警:今日高温"+warningSrc.size()+"次,最高温度达"+warningSrc.get(0)+"°C");
        }
        cursor.close();
    }

    private String getMac(String mac) {
        // Converts between the two MAC forms. A value with colons loses them. A bare value gets a
        // colon after each pair, built from its first twelve characters. Null or empty input gives
        // null.
        if (TextUtils.isEmpty(mac))
            return null;
        if (mac.contains(":")) {
            mac = mac.replace(":", "");
        } else {
            // For "AABBCCDDEEFF" the six pairs are AA, BB, CC, DD, EE and FF, joined as
            // "AA:BB:CC:DD:EE:FF".
            String macA[] = new String[6];
            for (int i = 0; i <= 5; i++) {
                macA[i] = mac.substring(2 * i, 2 * i + 2);
            }
            mac = macA[0];
            for (int i = 1; i < macA.length; i++) {
                mac += ":" + macA[i];
            }
        }
        return mac;
    }

    private void loadConnectedPeripheral() {
        // Upserts the connected patch keyed by mac__. A new MAC is inserted with the phone and
        // uuid__; a known one only gets a new sorted_key, the time of this connection in epoch
        // seconds.
        Date date = new Date();
        long sortedKey = System.currentTimeMillis() / 1000;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String uploadTime = simpleDateFormat.format(date);
        String sql = "select * from ConnectedPeripheral where mac = ?";
        Cursor cursor = iDBUtils.rawQuery(sql, new String[]{mac__});
        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "ConnectedPeripheral 表无数据");
            saveConnectedPeripheral(date, sortedKey, uploadTime, 0.0D);
        }
        if (cursor.moveToFirst()) {

            Log.i("体温贴", "ConnectedPeripheral 表有数据");
            updateConnectedPeripheral(date, sortedKey, uploadTime, 0.0D);
        }
        cursor.close();
    }

    /**
     * Inserts the sorted_key, phone, uuid__ and mac__ of the patch. A result of -1 is logged as a
     * failure.
     */
    private void saveConnectedPeripheral(Date date, long sortedKey, String uploadTime, double temperature) {
        ContentValues values = new ContentValues();
        values.put("sorted_key", sortedKey);
        values.put("phone_number", iApplication.phoneNumber__);
        values.put("uuid", uuid__);
        values.put("mac", mac__);
        long result = iDBUtils.insert("ConnectedPeripheral", null, values);
        if (result == -1)
            Log.i("体温贴", "ConnectedPeripheral（表）插入失败");
        else
            Log.i("体温贴", "ConnectedPeripheral（表）插入成功");

    }

    /**
     * Refreshes sorted_key for the row with this mac__. An update count other than one is logged
     * as a failure.
     */
    private void updateConnectedPeripheral(Date date, long sortedKey, String uploadTime, double temperature) {
        ContentValues values = new ContentValues();
        values.put("sorted_key", sortedKey);
        String where = "mac = ?";
        String[] whereArgs = {mac__};
        int result = iDBUtils.update("ConnectedPeripheral", values, where, whereArgs);
        if (result == 1)
            Log.i("体温贴", "ConnectedPeripheral（表）更新成功");
        else
            Log.i("体温贴", "ConnectedPeripheral（表）更新失败");

    }

    private void loadFirmwareUpgrade() {
        // The FirmwareUpgrade query matches on today's date only. If a row exists, the check
        // already ran today and monitoring starts at once in stage 1. Otherwise today's row is
        // saved before the request is sent, so later connects on the same day skip the check.
        // FirmwareBR continues from the reply.
        Date date = new Date();
        long sortedKey = System.currentTimeMillis() / 1000;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String uploadTime = simpleDateFormat.format(date);
        String uploadTime_small = uploadTime.substring(0, 10);
        String sql = "select * from FirmwareUpgrade where date = ?";
        Cursor cursor = iDBUtils.rawQuery(sql, new String[]{uploadTime_small});
        if (!cursor.moveToFirst()) {
            Log.i("体温贴", "今天没有提醒过");
            saveFirmwareUpgrade(date, sortedKey, uploadTime, 0.0D);
            checkServer();
        }
        if (cursor.moveToFirst()) {

            Log.i("体温贴", "今天已经提醒过了，不处理！");
            // Already checked today, so the flow goes straight to stage 1, temperature and
            // battery.
            bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
            loadGatt();
        }
        cursor.close();
    }

    /**
     * Stores the phone and the yyyy-MM-dd part of the time as today's check marker.
     */
    private void saveFirmwareUpgrade(Date date, long sortedKey, String uploadTime, double temperature) {
        String uploadTime_small = uploadTime.substring(0, 10);
        ContentValues values = new ContentValues();
        values.put("phone_number", iApplication.phoneNumber__);
        values.put("date", uploadTime_small);
        long result = iDBUtils.insert("FirmwareUpgrade", null, values);
        if (result == -1)
            Log.i("体温贴", "FirmwareUpgrade（表）插入失败");
        else
            Log.i("体温贴", "FirmwareUpgrade（表）插入成功");
    }

    /**
     * Shows the HUD for the check; FirmwareBR hides it when the reply arrives.
     */
    private void checkServer() {
        showHud("正在检查更新...");
        firmware();
    }

    //检查固件
    private void firmware() {
        // Sends GET /firmware with the token. Unlike the status uploads, this always uses
        // startService.
        ISerializable iSerializable = new ISerializable();
        Map<String, Object> map = new HashMap<>();
        map.put("x_jwt", iApplication.x_jwt);
        iSerializable.setWhat(Constants.WHAT_FIRMWARE);
        iSerializable.setHttpType(Constants.HTTP_GET);
        iSerializable.setGetType(GetType.GET_TYPE_FIRMWARE);
        iSerializable.setMethod("/firmware");
        iSerializable.setParameters(map);
        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(iBSAccessHandler));
        startService(intent);
    }

    // Sets up the characteristics for the current stage: 1 temperature & battery, 2 device info, 3 firmware upgrade
    private void loadGatt(){
        // Services are matched by a short code inside their UUID string, and indexOf must be above
        // 0. In the standard 128-bit form, such as "00001809-0000-1000-8000-00805f9b34fb", the
        // code sits at index 4. Each branch only acts when bluetoothServices names its stage, so
        // one walk touches one stage's characteristics.
        for (BluetoothGattService service : gatt__.getServices()) {
            final UUID uuid_service = service.getUuid();
            if (uuid_service.toString().indexOf("1809") >0){
//                处理体温&电量
                if (bluetoothServices == BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE)
                    {
                        Log.i("体温贴","处理温度&电量服务#1");
                        for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            final UUID uuid_chara = characteristic.getUuid();
                            // Stage 1: the indicate subscription on 2a1c starts 1000 ms later and
                            // the battery notify starts after 2000 ms, so the two requests are
                            // staggered.
                            if (uuid_chara.toString().indexOf("2a1c") >0){
                                //                                    开启indicate通知
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        BleManager.getInstance().indicate(bleDevice__, uuid_service.toString(), uuid_chara.toString(),new BleIndicateCallback() {
                                            @Override
                                            public void onIndicateSuccess() {
                                                Log.i("体温贴","***2a1c 打开通知操作成功");
                                            }

                                            @Override
                                            public void onIndicateFailure(BleException e) {
                                                Log.i("体温贴","***2a1c 打开通知操作失败 "+ e);
                                            }

                                            @Override
                                            public void onCharacteristicChanged(byte[] data) {

                                                // The first four bytes are read as a little-endian
                                                // int of hundredths of a degree. Bytes 6C 0E 00 00
                                                // give 3692, which is 36.92 and rounds half up to
                                                // one decimal as 36.9.
                                                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                                                double temp = buffer.getInt();
                                                temp /= 100;
                                                BigDecimal bigDecimal = BigDecimal.valueOf(temp);
                                                BigDecimal bigDecimalFinal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
                                                double finalTemp = bigDecimalFinal.doubleValue();
                                                // Values below -20.0 or above 50.0 are ignored.
                                                // Every other value updates the image and text, goes
                                                // through the upload throttle and is checked against
                                                // the threshold, in that order.
                                                if (finalTemp < -20.0) {
                                                    Log.i("体温贴", "温度低于-20°C，不处理");
                                                }else if (finalTemp > 50.0){

                                                    Log.i("体温贴", "温度高于50°C，不处理");

                                                }else {
                                                    int temp_img = getNormalImagePathByTemp(finalTemp);
                                                    imageV.setImageResource(temp_img);
                                                    currTemptv.setText(finalTemp+"°C");
                                                    loadUploadStatusPre(finalTemp);
                                                    loadTempWarning(finalTemp);
                                                }
                                            }
                                        });
                                    }
                                }, 1000);
                            }else  if (uuid_chara.toString().indexOf("2a21") >0){
                                //写入
                                byte[] req2 = {1,0};
                                // Writes the two bytes {1, 0} to 2a21 as soon as the walk finds
                                // it, with no delay.
                                BleManager.getInstance().write(bleDevice__,uuid_service.toString(), uuid_chara.toString(),req2, new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        Log.i("体温贴","***2a21 写入成功");
                                    }
                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        Log.i("体温贴","***2a21 写入失败 "+exception);
                                    }
                                });
                            }
                        }
                    }
            }else if (uuid_service.toString().indexOf("180f") >0){
                //                处理电量
                if (bluetoothServices == BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE)
                {
                    Log.i("体温贴","处理温度&电量服务#2");
                    for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        final UUID uuid_chara = characteristic.getUuid();
                        if (uuid_chara.toString().indexOf("2a19") >0){
                            //                                    开启通知
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BleManager.getInstance().notify(bleDevice__, uuid_service.toString(), uuid_chara.toString(),new BleNotifyCallback() {
                                        @Override
                                        public void onNotifySuccess() {
                                            Log.i("体温贴","***2a19 打开通知操作成功");
                                        }
                                        @Override
                                        public void onNotifyFailure(BleException exception) {
                                            Log.i("体温贴","***2a19 打开通知操作失败 "+exception);
                                        }
                                        @Override
                                        public void onCharacteristicChanged(byte[] data) {

                                            // data[0] is the level as a signed byte. Values of 100
                                            // and above show as 100%, and 20 or below starts the
                                            // throttled low-battery tone unless an alarm tone is
                                            // sounding.
                                            byte batteryLevel = data[0];
                                            if (batteryLevel >= 100){
                                                batteryPercentagetv.setText("100%");
                                            }else{
                                                batteryPercentagetv.setText(batteryLevel+"%");
                                            }

                                            if (batteryLevel <=20){
                                                Log.i("体温贴", "电量不足");
                                                if (iApplication.isRingTone){
                                                    Log.i("体温贴","有报警铃声时，屏蔽其他提示音");
                                                }else{
                                                    loadLowBatteryRingTonePre();
                                                }
                                            }
                                        }
                                    });
                                }
                            },2000);
                        }
                    }
                }
            }else if (uuid_service.toString().indexOf("180a") >0){
//                处理设备信息
                if (bluetoothServices == BluetoothServices.BLUETOOTH_SERVICES_DEVICE_INFOMATION)
                {
                    Log.i("体温贴","处理设备信息");
                    for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        final UUID uuid_chara = characteristic.getUuid();
                        // Stage 2 reads the device's version string and compares it with
                        // serverVersion. Equal versions, a cancel, a denied storage permission or
                        // a failed read all return to stage 1; accepting the dialog downloads the
                        // image.
                        if (uuid_chara.toString().indexOf("2a26") >0){
//                            开始读取固件版本
                            BleManager.getInstance().read(bleDevice__, uuid_service.toString(), uuid_chara.toString(),new BleReadCallback() {
                                @Override
                                public void onReadSuccess(byte[] data) {
                                    // new String(data) decodes the bytes with the platform default
                                    // charset.
                                    localVersion = new String(data);
                                    Log.i("体温贴","本地固件版本 "+localVersion);
                                    if (serverVersion.equals(localVersion)){
                                        Log.i("体温贴","版本相同无需升级");
                                        hideHud();
                                        showToast("已是最新版本");
                                        bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                                        loadGatt();
                                    }else{
                                        Log.i("体温贴","版本不同需升级");
                                        hideHud();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SearchDeviceActivity.this);
                                        builder.setTitle("发现新的固件版本");
                                        builder.setMessage("是否升级？");
                                        // The dialog cannot be cancelled, so the user must choose
                                        // 升级 or 取消 and the flow always moves on.
                                        builder.setCancelable(false);
                                        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
//                                                下载固件
                                                showHud("固件下载中...");
                                                // Saving the image to external storage needs the
                                                // write permission from Android 6.0 on.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    Log.i("体温贴", "系统高于 6.0");
                                                    AndPermission.with(SearchDeviceActivity.this)
                                                            .runtime()
                                                            .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                                                            .onGranted(new Action<List<String>>() {
                                                                @Override
                                                                public void onAction(List<String> permissions) {
                                                                    Log.i("体温贴", "onGranted");
                                                                    downloadFirmware();
                                                                }
                                                            })
                                                            .onDenied(new Action<List<String>>() {
                                                                @Override
                                                                public void onAction(List<String> permissions) {
                                                                    // On denial no download starts. As on cancel, the
                                                                    // flow falls back to stage 1.
                                                                    hideHud();
                                                                    showToast("请先开启文件写入权限！");
                                                                    bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                                                                    loadGatt();
                                                                }
                                                            })
                                                            .start();
                                                } else {

                                                    Log.i("体温贴", "系统不高于 6.0");
                                                    downloadFirmware();
                                                }
                                            }
                                        });
                                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                                bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                                                loadGatt();
                                            }
                                        });
                                        builder.create().show();
                                    }
                                }
                                @Override
                                public void onReadFailure(BleException exception) {
                                    // A failed read skips the upgrade and falls back to stage 1,
                                    // as the same version does.
                                    Log.i("体温贴","本地固件版本&读取失败");;
                                    hideHud();
                                    bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                                    loadGatt();
                                }
                            });
                        }
                    }
                }
            }else if (uuid_service.toString().indexOf("ffc0") >0){
//                处理固件升级
                if (bluetoothServices == BluetoothServices.BLUETOOTH_SERVICES_OAD){
                    Log.i("体温贴","处理固件升级");
                    for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        final UUID uuid_chara = characteristic.getUuid();
                        // Stage 3. The ffc1 subscription starts after 100 ms. Once it succeeds,
                        // slice 0 of localData is written there 500 ms later, unless a first write
                        // has already succeeded. That success sets isStartWriteTo, which lets ffc2
                        // notifications drive the rest.
                        if (uuid_chara.toString().indexOf("ffc1") >0){
                            // The main-looper handler is needed because download calls loadGatt
                            // from its worker thread, and a plain new Thread has no looper.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
//                                    开启ffc1通知
                                    BleManager.getInstance().notify(bleDevice__, uuid_service.toString(), uuid_chara.toString(),new BleNotifyCallback() {
                                        @Override
                                        public void onNotifySuccess() {
                                            Log.i("体温贴","***ffc1 打开通知操作成功");
//                                            写入第一包
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Once the first write has succeeded, a second ffc1
                                                    // subscription does not write it again.
                                                    if (isStartWriteTo){

                                                    }else{
                                                        // Copies bytes 16 * currPackage to 16 * currPackage
                                                        // + 15; with currPackage 0 that is bytes 0 to 15.
                                                        byte[] req2 = {localData[packageSize*currPackage],localData[packageSize*currPackage+1],localData[packageSize*currPackage+2],localData[packageSize*currPackage+3],localData[packageSize*currPackage+4],localData[packageSize*currPackage+5],localData[packageSize*currPackage+6],localData[packageSize*currPackage+7],localData[packageSize*currPackage+8],localData[packageSize*currPackage+9],localData[packageSize*currPackage+10],localData[packageSize*currPackage+11],localData[packageSize*currPackage+12],localData[packageSize*currPackage+13],localData[packageSize*currPackage+14],localData[packageSize*currPackage+15]};
                                                        BleManager.getInstance().write(bleDevice__,uuid_service.toString(), uuid_chara.toString(),req2, new BleWriteCallback() {
                                                            @Override
                                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                Log.i("体温贴","***ffc1 写入成功");
                                                                // This is the only place the flag is set. After a
                                                                // failed first write it stays false, so ffc2
                                                                // notifications are only logged.
                                                                isStartWriteTo = true;
                                                            }
                                                            @Override
                                                            public void onWriteFailure(BleException exception) {
                                                                Log.i("体温贴","***ffc1 写入失败 "+exception);
                                                                hideHud();
                                                                showToast("固件升级失败");
                                                                // The failure is logged with status 2 and the server
                                                                // version; the link is left up.
                                                                firmwareUpgradeLog(2,serverVersion,"无");
                                                            }
                                                        });
                                                    }
                                                }
                                            },500);
                                        }
                                        @Override
                                        public void onNotifyFailure(BleException exception) {
                                            Log.i("体温贴","***ffc1 打开通知操作失败 "+exception);
                                        }
                                        @Override
                                        public void onCharacteristicChanged(byte[] data) {
                                            // Notifications on ffc1 are only logged.
                                            Log.i("体温贴","Identify "+data);

                                        }
                                    });
                                }
                            },100);
                        }else if (uuid_chara.toString().indexOf("ffc2") >0){
//                            开始升级
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
//                                    开启ffc2通知
                                    BleManager.getInstance().notify(bleDevice__, uuid_service.toString(), uuid_chara.toString(),new BleNotifyCallback() {
                                        @Override
                                        public void onNotifySuccess() {
                                            Log.i("体温贴","***ffc2 打开通知操作成功");
                                        }
                                        @Override
                                        public void onNotifyFailure(BleException exception) {
                                            Log.i("体温贴","***ffc2 打开通知操作失败 "+exception);
                                        }
                                        @Override
                                        public void onCharacteristicChanged(byte[] data) {
                                            Log.i("体温贴","Block "+data);
                                            // Each ffc2 notification asks for one block once the
                                            // first write has succeeded; before that,
                                            // notifications are only logged.
                                            if (isStartWriteTo){

                                                Log.i("体温贴","当前包序号 "+currPackage);
                                                // The packet is the notification's first two bytes
                                                // followed by the 16 bytes of slice currPackage, 18
                                                // bytes in all. Slice 5 covers bytes 80 to 95.
                                                byte[] req2 = {data[0],data[1],localData[packageSize*currPackage],localData[packageSize*currPackage+1],localData[packageSize*currPackage+2],localData[packageSize*currPackage+3],localData[packageSize*currPackage+4],localData[packageSize*currPackage+5],localData[packageSize*currPackage+6],localData[packageSize*currPackage+7],localData[packageSize*currPackage+8],localData[packageSize*currPackage+9],localData[packageSize*currPackage+10],localData[packageSize*currPackage+11],localData[packageSize*currPackage+12],localData[packageSize*currPackage+13],localData[packageSize*currPackage+14],localData[packageSize*currPackage+15]};
                                                BleManager.getInstance().write(bleDevice__,uuid_service.toString(), uuid_chara.toString(),req2, new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        Log.i("体温贴","***ffc2 写入成功");
//                                                        写入下一组
                                                        currPackage += 1;
                                                        // currPackage only advances after a successful
                                                        // write, so the next notification sends the
                                                        // following slice. Reaching totalPackages ends the
                                                        // upgrade and logs status 1: with 62 slices, the
                                                        // success that makes currPackage 62 does it.
                                                        if (currPackage >= totalPackages){
                                                            Log.i("体温贴","发送完了");
                                                            hideHud();
                                                            showToast("固件升级完成，设备正在重启");
                                                            firmwareUpgradeLog(1,serverVersion,"无");
                                                        }
                                                    }
                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        Log.i("体温贴","***ffc2 写入失败 "+exception);
                                                        // After a failed block write currPackage stays where
                                                        // it was, so a later notification would send the
                                                        // same slice again.
                                                        hideHud();
                                                        showToast("固件升级失败");
                                                        firmwareUpgradeLog(2,serverVersion,"无");
                                                    }
                                                });
                                            }else{
                                                Log.i("体温贴","还没开始升级呢");
                                            }

                                        }
                                    });
                                }
                            },300);
                        }else if (uuid_chara.toString().indexOf("ffc4") >0){
//                            固件升级结果通知
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
//                                    开启ffc4通知
                                    BleManager.getInstance().notify(bleDevice__, uuid_service.toString(), uuid_chara.toString(),new BleNotifyCallback() {
                                        @Override
                                        public void onNotifySuccess() {
                                            Log.i("体温贴","***ffc4 打开通知操作成功");
                                        }
                                        @Override
                                        public void onNotifyFailure(BleException exception) {
                                            Log.i("体温贴","***ffc4 打开通知操作失败 "+exception);;
                                        }
                                        @Override
                                        public void onCharacteristicChanged(byte[] data) {
                                            Log.i("体温贴","@@@state "+data);
                                            // Result of stage 3. A non-zero byte 0 means failure:
                                            // the patch is disconnected with
                                            // DISCONNECT_FROM_INACTIVE, so onDisConnected
                                            // reconnects, and status 2 is logged. A zero byte does
                                            // nothing here.
                                            byte state__ = data[0];
                                            Log.i("体温贴","state__ "+String.valueOf(state__));
                                            if (state__ != 0){
                                                hideHud();
                                                showToast("固件升级失败");
//                                                断开连接
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
                                                                    Log.i("体温贴","蓝牙已开启");
                                                                    if (bleDevice__ == null){
                                                                        Log.i("体温贴","没有连接过");
                                                                    }else{
                                                                        Log.i("体温贴","连接过");
                                                                        // 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
                                                                        int state = BleManager.getInstance().getConnectState(bleDevice__);
                                                                        if (state == BluetoothProfile.STATE_DISCONNECTED) {
                                                                            Log.i("体温贴","已经断开了");
                                                                        }else if (state == BluetoothProfile.STATE_CONNECTING){
                                                                            Log.i("体温贴","连接中...");
                                                                        }else if (state == BluetoothProfile.STATE_CONNECTED){
                                                                            Log.i("体温贴","已连接");
                                                                            // INACTIVE makes onDisConnected treat this drop as
                                                                            // unrequested and try to reconnect.
                                                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                                                            showHud("断开中...");
                                                                            BleManager.getInstance().disconnect(bleDevice__);
                                                                        }else if (state == BluetoothProfile.STATE_DISCONNECTING){
                                                                            Log.i("体温贴","断开中...");
                                                                        }
                                                                    }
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
                                                    if (!BleManager.getInstance().isSupportBle()) {
                                                        showToast("不支持蓝牙");
                                                        return;
                                                    }
                                                    if (!BleManager.getInstance().isBlueEnable()) {
                                                        showToast("蓝牙未开启");
                                                        return;
                                                    }
                                                    Log.i("体温贴","蓝牙已开启");
                                                    if (bleDevice__ == null){
                                                        Log.i("体温贴","没有连接过");
                                                    }else{
                                                        Log.i("体温贴","连接过");
                                                        int state = BleManager.getInstance().getConnectState(bleDevice__);
                                                        if (state == BluetoothProfile.STATE_DISCONNECTED) {
                                                            Log.i("体温贴","已经断开了");
                                                        }else if (state == BluetoothProfile.STATE_CONNECTING){
                                                            Log.i("体温贴","连接中...");
                                                        }else if (state == BluetoothProfile.STATE_CONNECTED){
                                                            Log.i("体温贴","已连接");
                                                            disconnectFrom = DisconnectFrom.DISCONNECT_FROM_INACTIVE;
                                                            showHud("断开中...");
                                                            BleManager.getInstance().disconnect(bleDevice__);
                                                        }else if (state == BluetoothProfile.STATE_DISCONNECTING){
                                                            Log.i("体温贴","断开中...");
                                                        }
                                                    }

                                                }
                                                // Logged right after the disconnect is requested,
                                                // whatever the permission result is.
                                                firmwareUpgradeLog(2,serverVersion,"无");
                                            }
                                        }
                                    });
                                }
                            },500);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the result of a normal upload. The result is JSON whose state is success, failure or
     * error. Success refreshes the token and records status 0 as sent. Failure or error records
     * status 0 as failed and sends the single retry. Unparsable JSON sends the retry without
     * writing a record.
     */
    private class UploadStatusBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            // The payload is a nested Bundle under "data", which holds the JSON text under
            // "result".
            Bundle bundle = (Bundle)intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }

            try {
                String result = bundle.getString("result");
                JSONObject resultObj = new JSONObject(result);

                //success
                if (resultObj.getString("state").equals("success"))  {
                    // The literal "no_x_jwt" leaves the current token in place; any other value
                    // replaces it.
                    String x_jwt = resultObj.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }

                    Log.i("体温贴","普通上报成功");
                    saveRecords(date__, currentTimeMillis__, dateStr__, temperature__, 0, SendingStatus.SENDING_STATUS_SUCC, resultObj.getString("msg"));
                }

                //failure
                if (resultObj.getString("state").equals("failure"))  {
                    Log.i("体温贴","普通上报失败");
                    saveRecords(date__, currentTimeMillis__, dateStr__, temperature__, 0, SendingStatus.SENDING_STATUS_FAILURE, resultObj.getString("msg"));
                    uploadStatusByFailure(date__, currentTimeMillis__, dateStr__, temperature__);
                }

                //error
                if (resultObj.getString("state").equals("error"))  {
                    Log.i("体温贴","普通上报失败");
                    saveRecords(date__, currentTimeMillis__, dateStr__, temperature__, 0, SendingStatus.SENDING_STATUS_FAILURE, resultObj.getString("msg"));
                    uploadStatusByFailure(date__, currentTimeMillis__, dateStr__, temperature__);
                }

            } catch (JSONException e) {
                Log.i("体温贴","普通上报失败");
                uploadStatusByFailure(date__, currentTimeMillis__, dateStr__, temperature__);
            }
        }
    }

    /**
     * Handles the result of the retry and records it with status 1. It sends nothing further,
     * whatever the outcome.
     */
    private class UploadStatusByFailureBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            Bundle bundle = (Bundle)intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }

            try {
                String result = bundle.getString("result");
                JSONObject resultObj = new JSONObject(result);

                //success
                if (resultObj.getString("state").equals("success"))  {
                    String x_jwt = resultObj.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }

                    Log.i("体温贴","重发@@@普通上报成功");
                    saveRecords(date__, currentTimeMillis__, dateStr__, temperature__, 1, SendingStatus.SENDING_STATUS_SUCC, resultObj.getString("msg"));
                }

                //failure
                if (resultObj.getString("state").equals("failure"))  {
                    Log.i("体温贴","重发@@@普通上报失败");
                    saveRecords(date__, currentTimeMillis__, dateStr__, temperature__, 1, SendingStatus.SENDING_STATUS_FAILURE, resultObj.getString("msg"));
                }

                //error
                if (resultObj.getString("state").equals("error"))  {
                    Log.i("体温贴","重发@@@普通上报失败");
                    saveRecords(date__, currentTimeMillis__, dateStr__, temperature__, 1, SendingStatus.SENDING_STATUS_FAILURE, resultObj.getString("msg"));
                }

            } catch (JSONException e) {
                Log.i("体温贴","重发@@@普通上报失败");
            }
        }
    }

    /**
     * Only refreshes the token and logs the warning upload result; nothing is saved or retried.
     */
    private class UploadStatusWarningBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            Bundle bundle = (Bundle)intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }

            try {
                String result = bundle.getString("result");
                Log.i("体温贴", "result: " + result);
                JSONObject resultObj = new JSONObject(result);
                Log.i("体温贴", "resultObj: " + resultObj);

                //success
                if (resultObj.getString("state").equals("success"))  {
                    String x_jwt = resultObj.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }

                    Log.i("体温贴","报警上报成功");
                }

                //failure
                if (resultObj.getString("state").equals("failure"))  {
                    Log.i("体温贴","报警上报失败");
                }

                //error
                if (resultObj.getString("state").equals("error"))  {
                    Log.i("体温贴","报警上报失败");
                }

            } catch (JSONException e) {
                Log.i("体温贴","报警上报失败");
            }
        }
    }

    /**
     * Only refreshes the token and logs whether the upgrade log reached the server.
     */
    private class FirmwareUpgradeLogBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            Bundle bundle = (Bundle)intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }

            try {
                String result = bundle.getString("result");
                JSONObject resultObj = new JSONObject(result);

                //success
                if (resultObj.getString("state").equals("success"))  {
                    String x_jwt = resultObj.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }

                    Log.i("体温贴","升级日志@成功/失败~上传成功");
                }

                //failure
                if (resultObj.getString("state").equals("failure"))  {
                    Log.i("体温贴","升级日志@成功/失败~上传失败");
                }

                //error
                if (resultObj.getString("state").equals("error"))  {
                    Log.i("体温贴","升级日志@成功/失败~上传失败");
                }

            } catch (JSONException e) {
                Log.i("体温贴","升级日志@成功/失败~上传失败");
            }
        }
    }

    /**
     * Continues the firmware check. Success stores the server version and download path and moves
     * to stage 2. Failure, error or bad JSON hides the HUD and falls back to stage 1, so
     * monitoring still starts.
     */
    private class FirmwareBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            Bundle bundle = (Bundle)intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }
            // The broadcast reaches every device screen. One with no link yet did not ask, and
            // has no services for loadGatt to walk.
            if (gatt__ == null) {
                return;
            }

            try {
                String result = bundle.getString("result");
                JSONObject resultObj = new JSONObject(result);

                //success
                if (resultObj.getString("state").equals("success"))  {
                    String x_jwt = resultObj.getString("x_jwt");
                    if (!x_jwt.equals("no_x_jwt")) {
                        iApplication.x_jwt = x_jwt;
                    }

                    JSONObject data = resultObj.getJSONObject("data");
                    // serverVersion is kept as text and is later compared with the device's
                    // version string using equals.
                    serverVersion = data.getString("version");
                    Log.i("体温贴","服务端固件版本 " + serverVersion);

                    rawPath = data.getString("rawPath");
                    Log.i("体温贴","服务端固件地址 " + rawPath);

                    bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_DEVICE_INFOMATION;
                    loadGatt();
                }

                //failure
                if (resultObj.getString("state").equals("failure"))  {
                    hideHud();
                    showToast("检查更新失败");
                    bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                    loadGatt();
                }

                //error
                if (resultObj.getString("state").equals("error"))  {
                    hideHud();
                    showToast("检查更新失败");
                    bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                    loadGatt();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                hideHud();
                showToast("检查更新失败");
                bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                loadGatt();
            }
        }
    }

    /**
     * Posts the upgrade outcome to /firmware/upgrade_log: status 1 after the last packet, status 2
     * after a failed write or a failure result.
     */
    private void firmwareUpgradeLog(int status, String version, String log) {

        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();

        parameters.put("x_jwt", iApplication.x_jwt);
        parameters.put("status", status);
        parameters.put("version", version);
        parameters.put("log", log);

        iSerializable.setWhat(Constants.WHAT_FIRMWARE_UPGRADE_LOG);
        iSerializable.setHttpType(Constants.HTTP_POST);
        iSerializable.setPostType(PostType.POST_TYPE_FIRMWARE_UPGRADE_LOG);
        iSerializable.setMethod("/firmware/upgrade_log");
        iSerializable.setParameters(parameters);

        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(iBSAccessHandler));

        startService(intent);
    }

    /**
     * The one dialog instance is reused; showing it again only changes its text.
     */
    private void showHud(String tips) {
        m_pDialog.setTips(tips);
        m_pDialog.show();
    }

    private void hideHud() {
        m_pDialog.dismiss();
    }

    private void showToast(String message) {
        Toast.makeText(SearchDeviceActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates the temperature folder under external storage when constructed. createFile only
     * builds a File object inside it; the file itself is created when a stream opens it.
     */
    private class FileUtils {

        private String path = null;

        public FileUtils() {
            // The same path is rebuilt in download to read the file back.
            this.path = Environment.getExternalStorageDirectory().toString() + "/temperature";
            File file = new File(path);
            if (!file.exists()) {
                Log.i("体温贴","创建文件夹 " + path);
                file.mkdirs();
            }
        }

        public File createFile(String name) {
            return new File(path, name);
        }
    }

    /**
     * Names the file from the current time with the pattern yyyyMMdd_HHmmss plus .bin, so each
     * download gets its own file.
     */
    private void downloadFirmware() {
        String dateStr = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)).toString();
        dateStr += ".bin";
        download(rawPath, dateStr);
    }

    /**
     * Fetches rawPath on a new thread with 5000 ms connect and read timeouts. A status other than
     * 200 is thrown as an IOException, so it takes the same path as a network error: HUD hidden,
     * toast shown, back to stage 1. On success the file is written, read back into localData, the
     * counters are reset and stage 3 starts with loadGatt, still on this thread.
     */
    private void download(final String path, final String name) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(5000);// 设置超时的时间
                    conn.setConnectTimeout(5000);// 设置链接超时的时间
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestMethod("GET");// 设置请求的方式

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        Log.i("体温贴","下载成功");

                        InputStream is = conn.getInputStream();  //获取输入流
                        FileOutputStream fileOutputStream = null;  //文件输出流

                        if (is != null) {
                            FileUtils fileUtils = new FileUtils();
                            //在指定目录创建一个空文件并获取文件对象
                            File file = fileUtils.createFile(name);
                            //写入文件
                            fileOutputStream = new FileOutputStream(file);
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, len);
                            }
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.flush();
                            fileOutputStream.close();  //关闭文件输出流
                            Log.i("体温贴","写入成功");

                            // The HUD change is posted to the main looper because views cannot be
                            // touched from this thread.
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideHud();
                                    showHud("固件升级中...");
                                }
                            });

                            //本地文件路径
                            localPath = Environment.getExternalStorageDirectory().toString() + "/temperature/" + name;
                            Log.i("体温贴","localPath " + localPath);

                            // Reads the file just written back into memory from the same path
                            // FileUtils used.
                            localData = file2Bytes(new File(localPath));
                            Log.i("体温贴","localData.lendth " + localData.length);

                            // The counters are reset before stage 3, so a second upgrade starts
                            // again from slice 0.
                            isStartWriteTo = false;
                            currPackage = 0;
                            packageSize = 16;
                            // Integer division: a 1000-byte image gives 62 full 16-byte slices.
                            totalPackages = localData.length / packageSize;
                            Log.i("体温贴","总包数 " + totalPackages);

                            // Stage 3: loadGatt now only acts on the upgrade service.
                            bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_OAD;
                            loadGatt();
                        } else {
                            Log.i("体温贴","写入失败");

                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideHud();
                                    showToast("写入失败");
                                    bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                                    loadGatt();
                                }
                            });
                        }
                    } else {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                } catch (Exception e) {
                    Log.i("体温贴","下载失败");

                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideHud();
                            showToast("固件下载失败");
                            bluetoothServices = BluetoothServices.BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE;
                            loadGatt();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks; an IOException gives null.
     */
    private byte[] file2Bytes(File file) {
        int b = 0;
        byte[] buffer = new byte[1024];

        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);

            while ((b = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, b);
            }

            fis.close();
            bos.close();

            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Looks up the system dimension status_bar_height and returns its size in pixels.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Removes this screen from the application's activity list, then finishes with
     * RESULT_CANCELED.
     */
    private void goBack() {
        iApplication.removeSingleActivity(this);
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The extra is added even when it is null, so the next screen always finds the "iSerializable"
     * key.
     */
    private void gotoNext(Class<?> next, @Nullable ISerializable iSerializable) {
        Intent intent = new Intent(this, next);
        intent.putExtra("iSerializable", iSerializable);
        startActivity(intent);
    }

    /**
     * Requests network-provider fixes at most every 10000 ms and 1000 m. From Android 6.0 updates
     * start only if coarse location is already granted; otherwise a toast is shown, and no
     * permission request is made here.
     */
    private void location__() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                showToast("请先开启定位权限！");
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1000, locationListener);
            }
        } else {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1000, locationListener);
        }
    }

    /**
     * Stops the updates started in onResume, so no fixes arrive while the screen is paused.
     */
    private void removeUpdates__() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Has no body; the right slot was already hidden by layoutMFNavLayout.
     */
    private void layoutMFNavRight(int rightType) {

    }

    /**
     * Has no body; a load-more gesture changes nothing.
     */
    private void loadMoreData() {

    }

    /**
     * Returning false leaves every touch to the popup's normal handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
