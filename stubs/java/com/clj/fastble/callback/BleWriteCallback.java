/*
 * Stand-in for FastBle's BleWriteCallback, written from this app's calls: SearchDeviceActivity
 * overrides onWriteSuccess(current, total, justWrite) and onWriteFailure. Every write the app makes
 * fits one packet, so BleManager reports current 1 of total 1 with the bytes written. It calls
 * them on the main thread.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
