/*
 * Stand-in for MPAndroidChart's LineChart, written from this app's calls in SearchDeviceActivity:
 * it is inflated from the layout (R.id.mLineChar) and set up with setDrawGridBackground,
 * getDescription().setEnabled, setTouchEnabled, setDragEnabled, setScaleEnabled, setPinchZoom and
 * getLegend().setForm; data goes in with setData, or by changing a set of getData() and calling
 * notifyDataSetChanged, then animateX and invalidate.
 * A View that scales all entries to its bounds (less a margin and the legend row) and draws each
 * data set as a dashed line in its colour, with a solid circle and the y value at each entry, and
 * the legend below (the looks the app sets; the grid background it turns off is not drawn).
 * animateX reveals the entries from left to right.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;

public class LineChart extends View {

    private static final float MARGIN_DP = 10f;
    private static final int TEXT_COLOR = 0xff3f3f3f;

    private LineData mData;
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();

    /** Share of the x range drawn, from 0 to 1, moved by animateX. */
    private float mPhaseX = 1f;
    private ValueAnimator mAnimator;

    /* Bounds drawn, set by notifyDataSetChanged. */
    private float mXMin;
    private float mXRange;
    private float mYMin;
    private float mYRange;

    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mContent = new RectF();
    private final DecimalFormat mValueFormat = new DecimalFormat("0.0");

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = getResources().getDisplayMetrics().density;
        mTextPaint.setColor(TEXT_COLOR);
    }

    /* ------------------------------------------------------------------ */
    /* Set up */

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return mData;
    }

    /**
     * Reads the data's bounds again, after its entries changed.
     */
    public void notifyDataSetChanged() {
        if (mData != null && mData.getEntryCount() > 0) {
            mXMin = mData.getXMin();
            mXRange = mData.getXMax() - mData.getXMin();
            if (mXRange == 0f) {
                mXMin -= 0.5f;
                mXRange = 1f;
            }
            // 10% room above and below, so no entry sits on the edge of the chart.
            float yRange = mData.getYMax() - mData.getYMin();
            if (yRange == 0f) {
                yRange = 1f;
            }
            mYMin = mData.getYMin() - yRange * 0.1f;
            mYRange = yRange * 1.2f;
        }
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /* The app turns these off, and this chart draws no grid background and takes no touch input. */

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void animateX(int durationMillis) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mPhaseX = 0f;
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(durationMillis);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    /* ------------------------------------------------------------------ */
    /* Drawing */

    private float pixelX(float x) {
        return mContent.left + (x - mXMin) / mXRange * mContent.width();
    }

    private float pixelY(float y) {
        return mContent.bottom - (y - mYMin) / mYRange * mContent.height();
    }

    private float legendHeight() {
        float tallest = 0f;
        if (mData != null) {
            for (ILineDataSet set : mData.getDataSets()) {
                tallest = Math.max(tallest, set.getFormSize() * mDensity);
            }
        }
        return tallest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float margin = MARGIN_DP * mDensity;
        float legendHeight = legendHeight();
        // Room at the sides and on top for the circles and values of the outermost entries.
        float sideRoom = 0f;
        float topRoom = 0f;
        if (mData != null && mData.getEntryCount() > 0) {
            for (ILineDataSet set : mData.getDataSets()) {
                mTextPaint.setTextSize(sp(set.getValueTextSize()));
                float widest = Math.max(mTextPaint.measureText(mValueFormat.format(mData.getYMax())),
                        mTextPaint.measureText(mValueFormat.format(mData.getYMin())));
                sideRoom = Math.max(sideRoom, Math.max(widest / 2f, set.getCircleRadius() * mDensity));
                topRoom = Math.max(topRoom, mTextPaint.getTextSize() + (set.getCircleRadius() + 2f) * mDensity);
            }
        }
        mContent.set(getPaddingLeft() + margin + sideRoom, getPaddingTop() + margin + topRoom,
                getWidth() - getPaddingRight() - margin - sideRoom,
                getHeight() - getPaddingBottom() - margin - (legendHeight > 0 ? legendHeight + margin : 0));

        if (mData == null) {
            return;
        }
        drawLegend(canvas, getHeight() - getPaddingBottom() - margin - legendHeight / 2f);
        if (mData.getEntryCount() == 0) {
            return;
        }

        canvas.save();
        canvas.clipRect(mContent.left - sideRoom, mContent.top - topRoom, mContent.right + sideRoom, mContent.bottom);
        float cutoff = mXMin + mPhaseX * mXRange;
        for (ILineDataSet set : mData.getDataSets()) {
            drawDataSet(canvas, set, cutoff);
        }
        canvas.restore();
    }

    private float sp(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
    }

    private DashPathEffect dash(float[] dashed) {
        return new DashPathEffect(new float[]{dashed[0] * mDensity, dashed[1] * mDensity}, dashed[2] * mDensity);
    }

    private void drawDataSet(Canvas canvas, ILineDataSet set, float cutoff) {
        // Entries are drawn in list order, up to the first one right of the animation's cutoff.
        int count = 0;
        while (count < set.getEntryCount() && set.getEntryForIndex(count).getX() <= cutoff) {
            count++;
        }
        if (count == 0) {
            return;
        }

        mPath.reset();
        for (int i = 0; i < count; i++) {
            Entry entry = set.getEntryForIndex(i);
            if (i == 0) {
                mPath.moveTo(pixelX(entry.getX()), pixelY(entry.getY()));
            } else {
                mPath.lineTo(pixelX(entry.getX()), pixelY(entry.getY()));
            }
        }

        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
        mPaint.setPathEffect(dash(set.getDashedLine()));
        canvas.drawPath(mPath, mPaint);

        float radius = set.getCircleRadius() * mDensity;
        mPaint.reset();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(set.getCircleColor());
        mTextPaint.setTextSize(sp(set.getValueTextSize()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            Entry entry = set.getEntryForIndex(i);
            float x = pixelX(entry.getX());
            float y = pixelY(entry.getY());
            canvas.drawCircle(x, y, radius, mPaint);
            canvas.drawText(mValueFormat.format(entry.getY()), x, y - radius - 2f * mDensity, mTextPaint);
        }
    }

    private void drawLegend(Canvas canvas, float centerY) {
        float x = mContent.left;
        for (ILineDataSet set : mData.getDataSets()) {
            float size = set.getFormSize() * mDensity;
            mPaint.reset();
            mPaint.setAntiAlias(true);
            mPaint.setColor(set.getColor());
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(set.getFormLineWidth() * mDensity);
            mPaint.setPathEffect(set.getFormLineDashEffect());
            mPath.reset();
            mPath.moveTo(x, centerY);
            mPath.lineTo(x + size, centerY);
            canvas.drawPath(mPath, mPaint);
            x += size + 15f * mDensity;
        }
    }
}
