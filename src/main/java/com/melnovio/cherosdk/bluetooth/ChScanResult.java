package com.melnovio.cherosdk.bluetooth;

import com.melnovio.cherosdk.tool.ChNoProguard;

/**
 * A device found by a scan, filled by the scanners (see CrScanManager.toScanResult) and handed to
 * the app and back to ChSdkManager.connect.
 */
public class ChScanResult implements ChNoProguard {
    //设备Pid: the advertised name, or the address when none is advertised
    public String pid;
    //设备类型, 1 为体温贴
    public int type;
    //MAC address, used by GattListener to reach the device
    public String address;
}
