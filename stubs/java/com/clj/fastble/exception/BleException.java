/*
 * Stand-in for FastBle's BleException, written from this app's calls: the failure callbacks
 * receive one, and SearchDeviceActivity logs getDescription() or the exception itself (toString).
 * The code tells the kind of failure: a GATT status, a timed-out operation, or anything else.
 */
package com.clj.fastble.exception;

public class BleException {

    public static final int ERROR_CODE_TIMEOUT = 100;
    public static final int ERROR_CODE_GATT = 101;
    public static final int ERROR_CODE_OTHER = 102;

    private int code;
    private String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}
