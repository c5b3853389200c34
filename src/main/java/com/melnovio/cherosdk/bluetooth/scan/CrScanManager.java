package com.melnovio.cherosdk.bluetooth.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import com.melnovio.cherosdk.CheroSdkConfig;
import com.melnovio.cherosdk.ChSdkManager;
import com.melnovio.cherosdk.bluetooth.ChScanResult;
import com.melnovio.cherosdk.temp.ChTempDeviceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's device search (ChSdkManager.startScan/stopScan). Start, stop, failure and every
 * advertisement seen go to the app through ChMsgCallback, results once per advertisement, so the
 * same device comes many times.
 * <p>
 * A thermometer is a device whose advertisement lists the Health Thermometer service (0x1809, the
 * service ChTempDeviceController drives); the scan is filtered on it, so only thermometers are
 * reported, with type CheroSdkConfig.getProductId() (1) and pid the advertised local name, or the
 * MAC address when no name is advertised.
 */
public class CrScanManager {
    private static CrScanManager sInstance;
    private Context mContext;
    private Handler mHandler;
    private boolean isScanning;

    private CrScanManager(Context context) {
        mContext = context;
    }

    /**
     * Only the Context from the first call is kept.
     */
    public static synchronized CrScanManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CrScanManager(context);
        }
        return sInstance;
    }

    /**
     * @param timeOut ms after which the scan stops by itself; -1 (any value up to 0) for none
     * @param handler the handler the time-out runs on
     */
    public void start(long timeOut, Handler handler) {
        if (mHandler != null) {
            mHandler.removeCallbacks(mTimeOutRunnable);
        }
        mHandler = handler;
        if (!isScanning) {
            // Null while Bluetooth is off.
            BluetoothLeScanner scanner = getScanner(mContext);
            if (scanner == null) {
                ChSdkManager.getInstance().getCallback().onScanFail(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
                return;
            }
            isScanning = true;
            // Sent before startScan, which may report results straight away.
            ChSdkManager.getInstance().getCallback().onScanStart();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(buildFilters(), settings, mScanCallback);
        }
        if (timeOut > 0) {
            mHandler.postDelayed(mTimeOutRunnable, timeOut);
        }
    }

    public void stop() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mTimeOutRunnable);
        }
        if (isScanning) {
            isScanning = false;
            BluetoothLeScanner scanner = getScanner(mContext);
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
            ChSdkManager.getInstance().getCallback().onScanStop();
        }
    }

    private final Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ChSdkManager.getInstance().getCallback().onScanResult(toScanResult(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            isScanning = false;
            ChSdkManager.getInstance().getCallback().onScanFail(errorCode);
        }
    };

    static BluetoothLeScanner getScanner(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    /**
     * Only advertisements listing the Health Thermometer service pass.
     */
    static List<ScanFilter> buildFilters() {
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(ChTempDeviceController.HT_SERVICE_UUID)).build());
        return filters;
    }

    static ChScanResult toScanResult(ScanResult result) {
        ChScanResult scanResult = new ChScanResult();
        scanResult.address = result.getDevice().getAddress();
        ScanRecord record = result.getScanRecord();
        String name = record == null ? null : record.getDeviceName();
        scanResult.pid = (name == null || name.isEmpty()) ? scanResult.address : name;
        scanResult.type = CheroSdkConfig.getProductId();
        return scanResult;
    }
}
