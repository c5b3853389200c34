/*
 * Stand-in for FastBle's BleDevice, written from this app's calls: SearchDeviceActivity lists
 * scanned devices by getName(), getMac() and getRssi(), and hands a BleDevice back to
 * BleManager.connect/disconnect/notify/indicate/read/write. It wraps the BluetoothDevice found by a
 * scan (or looked up by MAC) and the signal strength seen when it was found; getDevice() is what
 * BleManager talks to.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {

    private BluetoothDevice mDevice;
    private int mRssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.mDevice = device;
        this.mRssi = rssi;
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getMac() {
        return mDevice.getAddress();
    }

    public int getRssi() {
        return mRssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
