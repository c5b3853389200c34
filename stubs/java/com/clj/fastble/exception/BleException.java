/*
 * Stand-in for FastBle's BleException, written from this app's calls: the failure callbacks
 * receive one, and SearchDeviceActivity logs getDescription() or the exception itself (toString).
 * The description says what failed.
 */
package com.clj.fastble.exception;

public class BleException {

    private String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { description='" + description + "' }";
    }
}
