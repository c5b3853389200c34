/*
 * Stand-in for FastBle's BleScanState, written from this app's calls: SearchDeviceActivity
 * compares BleManager.getScanSate() with STATE_SCANNING before it starts or cancels a scan.
 * STATE_IDLE is what the manager reports when no scan runs.
 */
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
