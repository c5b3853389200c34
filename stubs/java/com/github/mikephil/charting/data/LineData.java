/*
 * Stand-in for MPAndroidChart's LineData, written from this app's calls: SearchDeviceActivity
 * builds new LineData(dataSets), and on later loads reads getDataSetCount(),
 * getDataSetByIndex(0) and calls notifyDataChanged() after changing a set's values. It keeps the
 * sets and the x and y bounds over all their entries, which LineChart scales the drawing to.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {

    private List<ILineDataSet> mDataSets;
    private int mEntryCount;
    private float mXMin;
    private float mXMax;
    private float mYMin;
    private float mYMax;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    /**
     * Works the bounds out again from the sets' current entries.
     */
    public void notifyDataChanged() {
        mEntryCount = 0;
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (ILineDataSet set : mDataSets) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            mEntryCount += set.getEntryCount();
            mXMin = Math.min(mXMin, set.getXMin());
            mXMax = Math.max(mXMax, set.getXMax());
            mYMin = Math.min(mYMin, set.getYMin());
            mYMax = Math.max(mYMax, set.getYMax());
        }
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }

    public int getEntryCount() {
        return mEntryCount;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }
}
