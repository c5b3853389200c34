/*
 * Stand-in for MPAndroidChart's Description, written from this app's calls: SearchDeviceActivity
 * only turns it off with getDescription().setEnabled(false). The app sets no description text, so
 * the chart has no description to draw either way; the flag is kept for isEnabled().
 */
package com.github.mikephil.charting.components;

public class Description {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
