/*
 * Stand-in for MPAndroidChart's ILineDataSet, written from this app's calls: SearchDeviceActivity
 * puts its LineDataSet in an ArrayList<ILineDataSet> for LineData, and gets it back from
 * LineData.getDataSetByIndex. The methods are what LineData and LineChart read to size and draw a
 * set; LineDataSet says what each one means.
 */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    int getColor();

    float getLineWidth();

    float[] getDashedLine();

    int getCircleColor();

    float getCircleRadius();

    float getValueTextSize();

    float getFormSize();

    float getFormLineWidth();

    DashPathEffect getFormLineDashEffect();
}
