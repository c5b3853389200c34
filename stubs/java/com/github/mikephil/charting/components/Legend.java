/*
 * Stand-in for MPAndroidChart's Legend, written from this app's calls: SearchDeviceActivity sets
 * getLegend().setForm(Legend.LegendForm.LINE), the one form it uses, before the chart first draws
 * its data. LineChart draws one legend entry per data set below the lines: a short line in the
 * set's colour, with the set's legend width and dash.
 */
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendForm {
        LINE
    }

    public void setForm(LegendForm form) {
    }
}
