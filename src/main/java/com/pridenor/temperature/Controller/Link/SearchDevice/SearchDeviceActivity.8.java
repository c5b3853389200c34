package com.pridenor.temperature.Controller.Link.SearchDevice;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

/**
 * Activity that talks to a BLE temperature device through FastBle. It moves between three stages:
 * temperature and battery updates, a firmware version check, and a block-by-block firmware
 * upgrade.
 */
public class SearchDeviceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener, PopupWindow.OnDismissListener{


    private IApplication iApplication;

    private TextView batteryPercentagetv;

    private ImageView imageV;

    private TextView  currTemptv;

    private BluetoothGatt gatt__;

    private BleDevice bleDevice__;

    private int disconnectFrom = 0;

    /**
     * Compared with localVersion by exact string equality in stage 2. Equal values skip the
     * upgrade.
     */
    private   String serverVersion = "";

    private   String localVersion = "";

    /**
     * Firmware image sent in packageSize blocks during stage 3.
     */
    private byte[] localData = null;

    /**
     * Stage used by loadGatt: 1 temperature and battery, 2 device info, 3 firmware upgrade. Any
     * other value makes loadGatt do nothing.
     */
    private int bluetoothServices = 0;

    /**
     * Becomes true once the first ffc1 block is written. It gates the ffc2 replies.
     */
    private boolean isStartWriteTo = false;

    /**
     * Index of the next block to send. It is multiplied by packageSize to get the offset into
     * localData.
     */
    private int currPackage = 0;

    /**
     * Block length for the upgrade. The writes copy exactly 16 bytes by hand, so changing this
     * value only moves the offsets. Example: currPackage 2 starts at byte 32.
     */
    private int packageSize = 16;

    /**
     * The upgrade counts as finished when currPackage reaches this value. localData must hold at
     * least packageSize times this many bytes.
     */
    private int totalPackages = 0;


    // Sets up the characteristics for the current stage: 1 temperature & battery, 2 device info, 3 firmware upgrade
    private void loadGatt(){
        // gatt__ must be connected with services already discovered. Each call walks all services
        // again, so calling loadGatt twice in one stage repeats the same enables and writes.
        for (BluetoothGattService service : gatt__.getServices()) {
            final UUID uuid_service = service.getUuid();
            // indexOf > 0 matches the short id anywhere in the UUID string except at its first
            // character. Every branch also checks the stage, so only the services for the current
            // stage are touched.
            if (uuid_service.toString().indexOf("1809") >0){
//                处理体温&电量
                if (bluetoothServices == 1)
                    {
                        Log.i("体温贴","处理温度&电量服务#1");
                        for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                            final UUID uuid_chara = characteristic.getUuid();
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

                                                // The first four bytes are read as a signed
                                                // little-endian int in hundredths of a degree. For
                                                // example, 0x7C 0x0E 0x00 0x00 is 3708, which
                                                // becomes 37.08 and is shown as 37.1. Fewer than
                                                // four bytes throws BufferUnderflowException.
                                                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                                                double temp = buffer.getInt();
                                                temp /= 100;
                                                BigDecimal bigDecimal = new BigDecimal(temp);
                                                // Rounds HALF_UP to one decimal. The range check
                                                // below uses the rounded value, so -20.0 and 50.0
                                                // are still shown.
                                                BigDecimal bigDecimalFinal = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
                                                double finalTemp = bigDecimalFinal.doubleValue();
                                                // Readings outside -20.0..50.0 are only logged. The
                                                // image, text, upload and warning are left
                                                // untouched.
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
                                // Written as soon as the characteristic is found, before either
                                // delayed enable runs. The result is only logged.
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
                if (bluetoothServices == 1)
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

                                            // data[0] is a signed byte. Values 100 to 127 show as
                                            // 100%. Raw values above 127 come through as negative
                                            // numbers, which print as they are and also count as
                                            // low. An empty array throws.
                                            byte bly = data[0];
                                            if (bly >= 100){
                                                batteryPercentagetv.setText("100%");
                                            }else{
                                                batteryPercentagetv.setText(String.valueOf(bly+"%"));
                                            }

                                            // At 20% or less the low-battery tone plays, unless
                                            // iApplication.isRingTone says an alarm tone is
                                            // already active.
                                            if (bly <=20){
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
                if (bluetoothServices == 2)
                {
                    Log.i("体温贴","处理设备信息");
                    for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        final UUID uuid_chara = characteristic.getUuid();
                        if (uuid_chara.toString().indexOf("2a26") >0){
//                            开始读取固件版本
                            BleManager.getInstance().read(bleDevice__, uuid_service.toString(), uuid_chara.toString(),new BleReadCallback() {
                                @Override
                                public void onReadSuccess(byte[] data) {
                                    // Built with the platform default charset, and the raw bytes
                                    // are kept as they are.
                                    localVersion = new String(data);
                                    Log.i("体温贴","本地固件版本 "+localVersion);
                                    // The match is exact. Any extra character, such as trailing
                                    // padding in the device string, counts as a different version
                                    // and offers the upgrade.
                                    if (serverVersion.equals(localVersion)){
                                        Log.i("体温贴","版本相同无需升级");
                                        hideHud();
                                        showToast("已是最新版本");
                                        // Same version: drop back to stage 1 and walk the services
                                        // again so temperature and battery updates start.
                                        bluetoothServices = 1;
                                        loadGatt();
                                    }else{
                                        Log.i("体温贴","版本不同需升级");
                                        hideHud();
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SearchDeviceActivity.this);
                                        builder.setTitle("发现新的固件版本");
                                        builder.setMessage("是否升级？");
                                        // Not cancelable, so the only way out is one of the two
                                        // buttons, and each sets the next step.
                                        builder.setCancelable(false);
                                        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
//                                                下载固件
                                                showHud("固件下载中...");
                                                // Below API 23, storage permission is granted at
                                                // install time, so the download starts directly.
                                                if (Build.VERSION.SDK_INT >= 23) {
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
                                                                    // On denial only a toast is shown. The stage stays
                                                                    // at 2 and no download starts.
                                                                    showToast("请先开启文件写入权限！");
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
                                                // Declining the upgrade also falls back to stage 1.
                                                bluetoothServices = 1;
                                                loadGatt();
                                            }
                                        });
                                        builder.create().show();
                                    }
                                }
                                @Override
                                public void onReadFailure(BleException exception) {
                                    // A failed read only logs. The stage stays at 2 and nothing
                                    // else is enabled.
                                    Log.i("体温贴","本地固件版本&读取失败");;
                                }
                            });
                        }
                    }
                }
            }else if (uuid_service.toString().indexOf("ffc0") >0){
//                处理固件升级
                if (bluetoothServices == 3){
                    Log.i("体温贴","处理固件升级");
                    for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        final UUID uuid_chara = characteristic.getUuid();
                        if (uuid_chara.toString().indexOf("ffc1") >0){
                            // The 100, 300 and 500 ms delays enable ffc1, ffc2 and ffc4 in that
                            // order, so the requests are spread out rather than issued together.
                            // All three use the main looper.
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
                                                    // isStartWriteTo is set only by a successful ffc1
                                                    // write. Once it is true, a repeated notify success
                                                    // sends nothing. Until then, ffc2 notifications are
                                                    // only logged.
                                                    if (isStartWriteTo){

                                                    }else{
                                                        // Sends the block at currPackage without a prefix.
                                                        // The literal lists 16 indices by hand, so
                                                        // packageSize must stay 16 or the offsets and the
                                                        // block length disagree. This write does not advance
                                                        // currPackage, so the first ffc2 answer sends the
                                                        // same block again, prefixed.
                                                        byte[] req2 = {localData[packageSize*currPackage],localData[packageSize*currPackage+1],localData[packageSize*currPackage+2],localData[packageSize*currPackage+3],localData[packageSize*currPackage+4],localData[packageSize*currPackage+5],localData[packageSize*currPackage+6],localData[packageSize*currPackage+7],localData[packageSize*currPackage+8],localData[packageSize*currPackage+9],localData[packageSize*currPackage+10],localData[packageSize*currPackage+11],localData[packageSize*currPackage+12],localData[packageSize*currPackage+13],localData[packageSize*currPackage+14],localData[packageSize*currPackage+15]};
                                                        BleManager.getInstance().write(bleDevice__,uuid_service.toString(), uuid_chara.toString(),req2, new BleWriteCallback() {
                                                            @Override
                                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                                Log.i("体温贴","***ffc1 写入成功");
                                                                isStartWriteTo = true;
                                                            }
                                                            @Override
                                                            public void onWriteFailure(BleException exception) {
                                                                Log.i("体温贴","***ffc1 写入失败 "+exception);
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
                                            if (isStartWriteTo){

                                                Log.i("体温贴","当前包序号 "+currPackage);
                                                // Each ffc2 notification is answered with its first
                                                // two bytes followed by the 16-byte block at
                                                // currPackage, 18 bytes in all. For currPackage 3
                                                // that block is localData[48..63]. The notification
                                                // must carry at least two bytes, and localData must
                                                // hold at least 16*(currPackage+1) bytes.
                                                byte[] req2 = {data[0],data[1],localData[packageSize*currPackage],localData[packageSize*currPackage+1],localData[packageSize*currPackage+2],localData[packageSize*currPackage+3],localData[packageSize*currPackage+4],localData[packageSize*currPackage+5],localData[packageSize*currPackage+6],localData[packageSize*currPackage+7],localData[packageSize*currPackage+8],localData[packageSize*currPackage+9],localData[packageSize*currPackage+10],localData[packageSize*currPackage+11],localData[packageSize*currPackage+12],localData[packageSize*currPackage+13],localData[packageSize*currPackage+14],localData[packageSize*currPackage+15]};
                                                BleManager.getInstance().write(bleDevice__,uuid_service.toString(), uuid_chara.toString(),req2, new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                                        Log.i("体温贴","***ffc2 写入成功");
//                                                        写入下一组
                                                        currPackage += 1;
                                                        // Completion is decided only by the count of written
                                                        // blocks reaching totalPackages, not by the ffc4
                                                        // status. Result 1 is logged from here.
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
                                            byte state__ = data[0];
                                            Log.i("体温贴","state__ "+String.valueOf(state__));
                                            // Any nonzero first byte is treated as an upgrade
                                            // failure, and zero is ignored here. The notification
                                            // must carry at least one byte.
                                            if (state__ != 0){
                                                hideHud();
                                                showToast("固件升级失败");
//                                                断开连接
                                                if (Build.VERSION.SDK_INT >= 23) {
                                                    // On API 23+, coarse location is requested before
                                                    // the connection is touched. A denial only shows a
                                                    // toast, and no disconnect happens.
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
                                                                        if (state == 0) {
                                                                            Log.i("体温贴","已经断开了");
                                                                        }else if (state == 1){
                                                                            Log.i("体温贴","连接中...");
                                                                        }else if (state == 2){
                                                                            Log.i("体温贴","已连接");
                                                                            disconnectFrom = 0;
                                                                            showHud("断开中...");
                                                                            // Disconnects only when the state is 2 (connected).
                                                                            // In the other states this path only logs.
                                                                            BleManager.getInstance().disconnect(bleDevice__);
                                                                        }else if (state == 3){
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
                                                        if (state == 0) {
                                                            Log.i("体温贴","已经断开了");
                                                        }else if (state == 1){
                                                            Log.i("体温贴","连接中...");
                                                        }else if (state == 2){
                                                            Log.i("体温贴","已连接");
                                                            disconnectFrom = 0;
                                                            showHud("断开中...");
                                                            BleManager.getInstance().disconnect(bleDevice__);
                                                        }else if (state == 3){
                                                            Log.i("体温贴","断开中...");
                                                        }
                                                    }

                                                }
                                                // On API 23+ this runs right after the permission
                                                // request starts, without waiting for the answer. On
                                                // the older path, the early returns above leave the
                                                // callback before reaching it.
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


}
