/*
 * Stand-in for MPAndroidChart's Description, written from this app's calls: SearchDeviceActivity
 * only turns it off with getDescription().setEnabled(false). The app sets no description text, so
 * the chart has no description to draw either way, and there is nothing to switch.
 */
package com.github.mikephil.charting.components;

public class Description {

    public void setEnabled(boolean enabled) {
    }
}
