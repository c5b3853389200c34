/*
 * Message codes for the SDK's callback messages, grouped by high byte: 0x01xx scan, 0x02xx
 * connection, 0x03xx temperature, 0x04xx RSSI, 0x05xx battery, 0x06xx command results, 0x07xx
 * device information.
 */
package com.melnovio.cherosdk;

import com.melnovio.cherosdk.tool.ChNoProguard;

public class ChMsg implements ChNoProguard {
    /**
     * Each code must stay distinct, since receivers switch on Message.what alone.
     */
    public static final int MSG_INIT_RESULT = 0x0001;
    public static final int MSG_CONNECTED = 0x0201;
    public static final int MSG_DISCONNECTED = 0x0202;
    public static final int MSG_CONNECTING = 0x0203;
    public static final int MSG_SCAN_FAIL = 0x0100;
    public static final int MSG_SCAN_RESULT = 0x0101;
    public static final int MSG_SCAN_START = 0x0102;
    public static final int MSG_SCAN_STOP = 0x0103;
    public static final int MSG_TEMP_DATA = 0x0301;
    public static final int MSG_BATTERY = 0x0501;
    public static final int MSG_RSSI = 0x0401;

    public static final int MSG_START_CMD_RESULT = 0x0601;
    public static final int MSG_STOP_CMD_RESULT = 0x0602;
    public static final int MSG_TEMP_RESTORE = 0x0315;
    public static final int MSG_FIRMWARE_VERSION = 0x702;
    public static final int MSG_SOFTWARE_VERSION = 0x701;
    public static final int MSG_MODEL_NUM = 0x703;
}
