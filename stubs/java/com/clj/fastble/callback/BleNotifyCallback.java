/*
 * Stand-in for FastBle's BleNotifyCallback, written from this app's calls: SearchDeviceActivity
 * overrides onNotifySuccess, onNotifyFailure and onCharacteristicChanged (each notified value).
 * BleManager calls them on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
