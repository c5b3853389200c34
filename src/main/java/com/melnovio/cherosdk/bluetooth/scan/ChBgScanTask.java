/*
 * Keeps one BLE scan running for any number of observers, keyed by ChScanResult.pid in a map
 * guarded by the instance lock. The scan callback takes the lock only to copy a pid's list, then
 * calls the observers outside it. A mode change reaches the radio only when start is called again,
 * and stop leaves every registration in place.
 */
package com.melnovio.cherosdk.bluetooth.scan;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.melnovio.cherosdk.bluetooth.ChScanResult;
import com.melnovio.cherosdk.tool.CrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The controllers' background scan, shared by all of them. It looks for thermometers by the same
 * rule as CrScanManager and hands each result to the observers registered under its pid; results
 * for other pids are dropped. Nothing goes to the app.
 */
public class ChBgScanTask {
    private static ChBgScanTask sInstance;
    private Context mContext;
    private int mScanMode = ScanSettings.SCAN_MODE_BALANCED;
    private boolean isScanning;
    /**
     * A pid is a key only while it has at least one observer, because unRegisterObserver drops the
     * key with its last observer.
     */
    private final HashMap<String, List<CrScannerObserver>> mObservers = new HashMap<>();

    private ChBgScanTask(Context context) {
        mContext = context;
    }

    public static synchronized ChBgScanTask getInstance(Context context) {
        if (sInstance == null) {
            // The context of the first call is kept for the life of the process; contexts passed
            // later are ignored.
            sInstance = new ChBgScanTask(context);
        }
        return sInstance;
    }

    public synchronized void registerObserver(String pid, CrScannerObserver observer) {
        List<CrScannerObserver> observers = mObservers.get(pid);
        if (observers == null) {
            observers = new ArrayList<>();
            mObservers.put(pid, observers);
        }
        // Registering the same observer twice for a pid adds it once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void unRegisterObserver(String pid, CrScannerObserver observer) {
        List<CrScannerObserver> observers = mObservers.get(pid);
        if (observers != null) {
            // Removing an observer that is not registered changes nothing.
            observers.remove(observer);
            if (observers.isEmpty()) {
                mObservers.remove(pid);
            }
        }
    }

    /**
     * The mode applies from the next start.
     */
    public synchronized void change2HighPowerScanMode() {
        mScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
    }

    public synchronized void change2BlanceScanMode() {
        mScanMode = ScanSettings.SCAN_MODE_BALANCED;
    }

    /**
     * A running scan is restarted, so that the current mode applies. Nothing happens while
     * Bluetooth is off.
     */
    public synchronized void start() {
        BluetoothLeScanner scanner = CrScanManager.getScanner(mContext);
        // With Bluetooth off, isScanning keeps its value and no scan is started.
        if (scanner == null) {
            return;
        }
        if (isScanning) {
            // Stopped first because starting a scan with a callback that is already scanning fails
            // with SCAN_FAILED_ALREADY_STARTED.
            scanner.stopScan(mScanCallback);
        }
        isScanning = true;
        ScanSettings settings = new ScanSettings.Builder().setScanMode(mScanMode).build();
        scanner.startScan(CrScanManager.buildFilters(), settings, mScanCallback);
    }

    public synchronized void stop() {
        if (isScanning) {
            // Cleared even when the scanner is gone, so the next start does not try to stop a scan
            // that no longer exists.
            isScanning = false;
            BluetoothLeScanner scanner = CrScanManager.getScanner(mContext);
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
            }
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ChScanResult scanResult = CrScanManager.toScanResult(result);
            List<CrScannerObserver> observers;
            synchronized (ChBgScanTask.this) {
                List<CrScannerObserver> registered = mObservers.get(scanResult.pid);
                // Most results from other thermometers end here without a copy being made.
                if (registered == null) {
                    return;
                }
                // A copy, so observers may unregister while being called.
                observers = new ArrayList<>(registered);
            }
            for (CrScannerObserver observer : observers) {
                observer.onResult(scanResult);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            CrLog.e("[SDK Manager] background scan failed: " + errorCode);
            synchronized (ChBgScanTask.this) {
                // Cleared so the next start does not stop a failed scan first; observers stay
                // registered and get results again once start succeeds.
                isScanning = false;
            }
        }
    };

    public interface CrScannerObserver {
        void onResult(ChScanResult result);
    }
}
