/*
 * Plain holder for one found device row, with display title, icon resource, signal strength and
 * the device object.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice;

import com.clj.fastble.data.BleDevice;

public class SearchDeviceItemData {

    public String uuid;
    public String mac;
    public String title;  // 显示
    public int resourceId;  // 显示
    public int rssi;
    public BleDevice bleDevice;
}
