/*
 * Stand-in for FastBle's BleReadCallback, written from this app's calls: SearchDeviceActivity
 * overrides onReadSuccess (the value read) and onReadFailure. BleManager calls them on the main
 * thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
