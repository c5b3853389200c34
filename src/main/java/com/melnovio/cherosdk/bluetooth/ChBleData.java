package com.melnovio.cherosdk.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A characteristic value as read, written or notified, sent by GattListener in Message.obj.
 * values is a copy taken when the event came, so later changes to the characteristic do not
 * reach it; it is null when the event carried no value.
 */
public class ChBleData {
    public BluetoothGattCharacteristic characteristic;
    public byte[] values;

    public ChBleData(BluetoothGattCharacteristic characteristic, byte[] values) {
        this.characteristic = characteristic;
        this.values = values == null ? null : values.clone();
    }
}
