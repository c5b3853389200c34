/*
 * Holds one choice among four Bluetooth service kinds as an int, starting at NONE. The
 * source-retained IntDef lets lint check that only these constants reach the getter and setter.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BluetoothServices {

    @IntDef({BLUETOOTH_SERVICES_NONE,BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE,
            BLUETOOTH_SERVICES_DEVICE_INFOMATION,BLUETOOTH_SERVICES_OAD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface BluetoothServicesDef {
    }

    public static final int BLUETOOTH_SERVICES_NONE = 0;
    public static final int BLUETOOTH_SERVICES_HEALTH_THERMOMETER_OR_BATTERY_SERVICE = 1;
    public static final int BLUETOOTH_SERVICES_DEVICE_INFOMATION = 2;
    public static final int BLUETOOTH_SERVICES_OAD = 3;

    @BluetoothServicesDef
    int bluetoothServices = BLUETOOTH_SERVICES_NONE;
    public @BluetoothServicesDef int getBluetoothServices() {
        return bluetoothServices;
    }
    public void setBluetoothServices(@BluetoothServicesDef int bluetoothServices) {
        this.bluetoothServices = bluetoothServices;
    }

}
