package com.melnovio.cherosdk.bluetooth;

import android.bluetooth.BluetoothGatt;

/**
 * Link state sent by GattListener in Message.obj: the GATT client, and the RSSI for an RSSI
 * reading (0 otherwise).
 */
public class ChBleStatus {
    public BluetoothGatt gatt;
    public int rssi;

    public ChBleStatus(BluetoothGatt gatt, int rssi) {
        this.gatt = gatt;
        this.rssi = rssi;
    }
}
