/*
 * Stand-in for FastBle's BleScanCallback, written from this app's calls: SearchDeviceActivity
 * overrides onScanStarted, onScanning (once for each device a scan finds) and onScanFinished (with
 * every device found). BleManager calls them on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
