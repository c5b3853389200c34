package com.pridenor.temperature.Controller.Link.SearchDevice;
import android.bluetooth.BluetoothProfile;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Controller.Login.LoginActivity;
import com.pridenor.temperature.R;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SearchDeviceActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        View.OnTouchListener, PopupWindow.OnDismissListener {

    /**
     * Stays 0 unless an account switch disconnects the device, which sets it to 4.
     */
    private int disconnectFrom = 0;

    private String number__ = "";
    private String uuid__ = "";
    private String mac__ = "";

    private RelativeLayout tempMonitoringRel;

    private ISerializable iSerializable__;

    private BSAccessHandler iBSAccessHandler;

    private FirmwareBR firmwareBR;

    private UploadStatusBR uploadStatusBR;
    private UploadStatusByFailureBR uploadStatusByFailureBR;
    private UploadStatusWarningBR uploadStatusWarningBR;

    private FirmwareUpgradeLogBR firmwareUpgradeLogBR;

    private BleDevice bleDevice__;

    private IApplication iApplication;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_device_layout);

        gConfiguration();
        setNav("");
        initAllViews();
        refreshData();

        // 0 starts a scan, 1 only logs, and 2 connects straight to the passed MAC. Any other value
        // does neither.
        switch (iSerializable__.from) {
            case 0:
                // On API levels below 23 the location permission is granted at install, so the
                // Bluetooth checks run without a prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    AndPermission.with(this)
                            .runtime()
                            .permission("android.permission.ACCESS_COARSE_LOCATION")
                            .onGranted(new Action<List<String>>() {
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

                                    Log.i("体温贴", "蓝牙已开启");

                                    // A second scan is not started while one is already running.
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
                        // Unlike the same check inside onAction, this return leaves onCreate
                        // itself, so loadTodayTemp, loadWarning and the three upload receivers
                        // below are never set up on this path.
                        return;
                    }

                    if (!BleManager.getInstance().isBlueEnable()) {
                        showToast("蓝牙未开启");
                        return;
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
                // The panel and the progress indicator are shown before the permission result, so
                // every failure path below calls hideHud.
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

                                    uuid__ = iSerializable__.uuid;
                                    mac__ = iSerializable__.mac;

                                    // Pairs characters and puts a colon after every second one,
                                    // then drops the trailing colon, so "AABBCCDDEEFF" becomes
                                    // "AA:BB:CC:DD:EE:FF". This needs an even, non-empty string,
                                    // since an empty one makes deleteCharAt(-1) throw.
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
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> data) {
                                    // Hides the indicator shown before the request so it does not
                                    // stay up after a denial.
                                    hideHud();
                                    showToast("请先开启定位权限！");
                                }
                            })
                            .start();
                } else {
                    if (!BleManager.getInstance().isSupportBle()) {
                        hideHud();
                        showToast("不支持蓝牙");
                        // This return leaves onCreate, skipping today's temperature, the warning
                        // load and the upload receiver registrations that follow the switch.
                        return;
                    }

                    if (!BleManager.getInstance().isBlueEnable()) {
                        hideHud();
                        showToast("蓝牙未开启");
                        return;
                    }

                    Log.i("体温贴", "蓝牙已开启");

                    uuid__ = iSerializable__.uuid;
                    mac__ = iSerializable__.mac;

                    // Throws unless the MAC string has at least 8 characters; a 12-character MAC
                    // leaves its last 4 as number__. The substring is taken before trim, so
                    // leading spaces shift it.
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

        loadTodayTemp();

        Date date = new Date();
        // This counts seconds, not milliseconds. It is read separately from date, so the two can
        // differ by a fraction of a second.
        long mileSeconds = System.currentTimeMillis() / 1000;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dts = sdf.format(date);

        // The first 10 characters of the "yyyy-MM-dd HH:mm:ss" text are the date part alone.
        loadWarning(date, mileSeconds, dts, 0.00d, dts.substring(0, 10));

        uploadStatusBR = new UploadStatusBR();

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

        // An empty scan result only clears the flag here, so the next block runs only for a
        // non-empty result.
        if (iApplication.isScanBackByLink) {
            if (iApplication.scanResult.length() == 0) {
                iApplication.isScanBackByLink = false;
                iApplication.scanResult = "";
            }
        }

        if (iApplication.isScanBackByLink) {
            if (iApplication.scanResult.length() > 0) {
                // The flag is cleared before connecting so a later resume does not connect to the
                // same result again.
                iApplication.isScanBackByLink = false;

                uuid__ = "";
                mac__ = iApplication.scanResult;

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

                                    // Reads scanResult when the permission is granted, not when
                                    // the flag was cleared, and scanResult itself is never reset
                                    // on this path.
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
                        // This return leaves onResume, so the account-switch check and the
                        // firmware receiver registrations below do not run on this path.
                        return;
                    } else if (!BleManager.getInstance().isBlueEnable()) {
                        hideHud();
                        showToast("蓝牙未开启");
                        return;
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

        if (iApplication.isChange) {
            Log.i("体温贴", "切换账户");

            iApplication.isChange = false;
            if (bleDevice__ == null) {
                Log.i("体温贴", "没有连接过");
            } else {
                // A link that is already disconnected or still disconnecting gets no further
                // disconnect call.
                if (BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i("体温贴", "已经断开了");
                } else if (BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTING) {
                    Log.i("体温贴", "连接中...");

                    // Set before the disconnect call so the value is already in place when the
                    // disconnect is reported.
                    disconnectFrom = 4;
                    BleManager.getInstance().disconnect(bleDevice__);

                } else if (BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("体温贴", "已连接");

                    disconnectFrom = 4;
                    BleManager.getInstance().disconnect(bleDevice__);
                } else if (BleManager.getInstance().getConnectState(bleDevice__) == BluetoothProfile.STATE_DISCONNECTING) {
                    Log.i("体温贴", "断开中...");
                }
            }

            // Runs whether or not a device was connected, closing every activity before showing
            // login.
            iApplication.removeAllActivities();
            gotoNext(LoginActivity.class, null);
        }

        // A new receiver is registered on each resume and unregistered in onPause, so the two
        // calls must stay paired.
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

        // Balances location__ from onResume.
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

        // A null token removes every pending callback and message, so none of them reach this
        // destroyed activity.
        iBSAccessHandler.removeCallbacksAndMessages(null);

        // These three were registered in onCreate, so they are released only here.
        unregisterReceiver(uploadStatusBR);
        unregisterReceiver(uploadStatusWarningBR);
        unregisterReceiver(uploadStatusByFailureBR);
    }

}
