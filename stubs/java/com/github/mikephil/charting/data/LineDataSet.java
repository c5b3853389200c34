/*
 * Stand-in for MPAndroidChart's LineDataSet, written from this app's calls in SearchDeviceActivity:
 * new LineDataSet(values, label), setValues, enableDashedLine, enableDashedHighlightLine, setColor,
 * setCircleColor, setLineWidth, setCircleRadius, setDrawCircleHole, setValueTextSize,
 * setDrawFilled, setFormLineWidth, setFormLineDashEffect, setFormSize and setFillColor. It holds
 * the entries (drawn in list order) with their x and y bounds, and the look LineChart draws them
 * with. The app sets every part of that look, always the same way: a dashed line, solid circles
 * with no hole, no fill under the line and an empty label; what it turns off is not drawn, so
 * those calls have nothing to keep. Sizes are in dp (text in sp); dash lengths too, except the
 * legend's DashPathEffect, which is used as given.
 */
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    private List<Entry> mValues;
    private float mXMin;
    private float mXMax;
    private float mYMin;
    private float mYMax;

    private int mColor;
    private float mLineWidth;
    private float[] mDashedLine;
    private int mCircleColor;
    private float mCircleRadius;
    private float mValueTextSize;
    private float mFormSize;
    private float mFormLineWidth;
    private DashPathEffect mFormLineDashEffect;

    /**
     * The app's label is empty, so the legend shows no text.
     */
    public LineDataSet(List<Entry> values, String label) {
        setValues(values);
    }

    public void setValues(List<Entry> values) {
        mValues = values;
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (Entry entry : mValues) {
            mXMin = Math.min(mXMin, entry.getX());
            mXMax = Math.max(mXMax, entry.getX());
            mYMin = Math.min(mYMin, entry.getY());
            mYMax = Math.max(mYMax, entry.getY());
        }
    }

    /**
     * Draws the line dashed: lineLength drawn, spaceLength left out, starting phase into the
     * pattern.
     */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDashedLine = new float[]{lineLength, spaceLength, phase};
    }

    /**
     * The chart marks no tapped value (it takes no touch input), so there is no highlight line to dash.
     */
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public void setCircleRadius(float radius) {
        mCircleRadius = radius;
    }

    /**
     * The app turns the hole off: circles are drawn solid.
     */
    public void setDrawCircleHole(boolean enabled) {
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    /**
     * The app turns the fill off: nothing is drawn under the line, and the fill colour goes unused.
     */
    public void setDrawFilled(boolean filled) {
    }

    public void setFillColor(int color) {
    }

    public void setFormLineWidth(float formLineWidth) {
        mFormLineWidth = formLineWidth;
    }

    public void setFormLineDashEffect(DashPathEffect dashPathEffect) {
        mFormLineDashEffect = dashPathEffect;
    }

    public void setFormSize(float formSize) {
        mFormSize = formSize;
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    @Override
    public float[] getDashedLine() {
        return mDashedLine;
    }

    @Override
    public int getCircleColor() {
        return mCircleColor;
    }

    @Override
    public float getCircleRadius() {
        return mCircleRadius;
    }

    @Override
    public float getValueTextSize() {
        return mValueTextSize;
    }

    @Override
    public float getFormSize() {
        return mFormSize;
    }

    @Override
    public float getFormLineWidth() {
        return mFormLineWidth;
    }

    @Override
    public DashPathEffect getFormLineDashEffect() {
        return mFormLineDashEffect;
    }
}
