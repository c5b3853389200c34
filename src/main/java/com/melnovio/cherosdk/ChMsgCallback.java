/*
 * Turns SDK events into Messages sent to the one Handler given at construction, so the app
 * receives them on that handler's looper in posting order. Each method sets what to a ChMsg code;
 * payloads go in obj, except the scan error, which goes in arg1. A null handler makes every method
 * do nothing.
 */
package com.melnovio.cherosdk;

import android.os.Handler;
import android.os.Message;

import com.melnovio.cherosdk.bluetooth.ChScanResult;
import com.melnovio.cherosdk.temp.model.ChTempData;

public class ChMsgCallback {

    private Handler mHandler;

    /**
     * The handler may be null; the field is private and assigned only here, so the target cannot
     * change later.
     */
    public ChMsgCallback(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public void onConnected() {
        if (mHandler != null) {
            // Connection and scan-state events carry no payload, so receivers rely on what alone.
            mHandler.sendEmptyMessage(ChMsg.MSG_CONNECTED);
        }
    }

    public void onConnecting() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(ChMsg.MSG_CONNECTING);
        }
    }

    public void onDisConneted() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(ChMsg.MSG_DISCONNECTED);
        }
    }

    public void onScanStart() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(ChMsg.MSG_SCAN_START);
        }
    }

    public void onScanStop() {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(ChMsg.MSG_SCAN_STOP);
        }
    }

    public void onScanResult(final ChScanResult result) {
        if (mHandler != null) {
            // Message.obtain takes a message from the platform pool, and sendMessage hands it to
            // the queue, so it must not be touched after sending.
            Message msg = Message.obtain();
            msg.what = ChMsg.MSG_SCAN_RESULT;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }

    public void onScanFail(final int error) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = ChMsg.MSG_SCAN_FAIL;
            // The error code travels in arg1, not obj, so receivers of MSG_SCAN_FAIL must read
            // arg1.
            msg.arg1 = error;
            mHandler.sendMessage(msg);
        }
    }

    public void onBatteryData(final int power) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = ChMsg.MSG_BATTERY;
            // The int is boxed into an Integer in obj, so a battery value of 80 arrives as Integer
            // 80 and receivers cast obj rather than reading arg1; onRssiData does the same.
            msg.obj = power;
            mHandler.sendMessage(msg);
        }
    }

    public void onTempData(final ChTempData temp) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = ChMsg.MSG_TEMP_DATA;
            msg.obj = temp;
            mHandler.sendMessage(msg);
        }
    }

    public void onStartCmdResult(final boolean result) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = ChMsg.MSG_START_CMD_RESULT;
            // The boolean is boxed into obj as Boolean.TRUE or Boolean.FALSE.
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }

    public void onStopCmdResult(final boolean result) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = ChMsg.MSG_STOP_CMD_RESULT;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }

    public void onRssiData(int rssi) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = ChMsg.MSG_RSSI;
            msg.obj = rssi;
            mHandler.sendMessage(msg);
        }
    }

    public void onFirmwareVersion(final String mFirmwareVersion) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = ChMsg.MSG_FIRMWARE_VERSION;
            // A null version string, which ChDeviceController sends when the characteristic had no
            // bytes, is passed through unchanged.
            msg.obj = mFirmwareVersion;
            mHandler.sendMessage(msg);
        }
    }

    public void onSoftwareVersion(final String mSoftwareVersion) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = ChMsg.MSG_SOFTWARE_VERSION;
            msg.obj = mSoftwareVersion;
            mHandler.sendMessage(msg);
        }
    }
    public void onModelNum(final String modelNum) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = ChMsg.MSG_MODEL_NUM;
            msg.obj = modelNum;
            mHandler.sendMessage(msg);
        }
    }
    public void onTempRestore(final ChTempData temp){
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = ChMsg.MSG_TEMP_RESTORE;
            // Carries the same ChTempData type as onTempData but under MSG_TEMP_RESTORE, so
            // receivers tell the two apart only by what.
            msg.obj = temp;
            mHandler.sendMessage(msg);
        }
    }
}
