/*
 * Stand-in for FastBle's BleIndicateCallback, written from this app's calls: SearchDeviceActivity
 * overrides onIndicateSuccess, onIndicateFailure and onCharacteristicChanged (each indicated
 * value). BleManager calls them on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleIndicateCallback {

    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
