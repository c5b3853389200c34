/*
 * Stand-in for MPAndroidChart's Legend, written from this app's calls: SearchDeviceActivity sets
 * getLegend().setForm(Legend.LegendForm.LINE). LineChart draws one legend entry per data set below
 * the lines, each as this form (a short line, a square or a circle) in the set's colour, followed
 * by the set's label.
 */
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendForm {
        SQUARE,
        CIRCLE,
        LINE
    }

    private LegendForm mForm = LegendForm.SQUARE;

    public void setForm(LegendForm form) {
        mForm = form;
    }

    public LegendForm getForm() {
        return mForm;
    }
}
