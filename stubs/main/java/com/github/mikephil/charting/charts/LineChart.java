/*
 * Stand-in for MPAndroidChart's LineChart (library not served here): a plain View that keeps its
 * LineData and which x range is visible, draws each data set as a polyline with circles in its
 * colours and the x labels of the axis formatter below, moves the visible range on a finger drag
 * (reporting it to the OnChartGestureListener) and shows the marker over the entry tapped last.
 *
 * Visible x range: [lowest, lowest + range], where range is the x axis's extent, or less when
 * setVisibleXRange caps it, and lowest starts at the axis minimum, is set by moveViewToX and
 * drags, and is kept within [axis min, axis max - range]. No zoom, no fling, no animation, no
 * y labels, grid, legend or description; those settings are accepted and ignored.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.List;

public class LineChart extends View {
    private static final float X_LABEL_TEXT_SP = 10f;

    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private IMarker mMarker;
    private OnChartGestureListener mGestureListener;

    private boolean mDrawMarkers = true;
    private boolean mDragEnabled = true;

    /** Upper bound of the visible x range; NaN means the whole axis is visible. */
    private float mMaxVisibleRange = Float.NaN;
    /** Left edge of the visible x range; NaN means the axis minimum. */
    private float mLowestVisibleX = Float.NaN;
    private Entry mHighlighted;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mMoved;
    private boolean mDragging;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextSize(X_LABEL_TEXT_SP * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    /** Takes the axes' data extent from the data again, after its entries changed. */
    public void notifyDataSetChanged() {
        mHighlighted = null;
        if (mData == null) {
            return;
        }
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /**
     * Empty in this stub, so nothing zooms; in MPAndroidChart this lets a pinch scale both axes
     * together.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Ignored here; MPAndroidChart uses it to turn scaling on both axes on or off.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    /**
     * Ignored here; MPAndroidChart zooms in on a double tap when this is on.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    /**
     * Ignored, so no grid background is drawn; MPAndroidChart fills the plot area behind the grid
     * when this is on.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /**
     * Ignored: this stub stops moving when the finger lifts, with no fling, while MPAndroidChart
     * keeps scrolling after a drag, slowed by this coefficient.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    /** There is no zoom here, so only the upper bound limits what is visible. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        // minXRange is dropped, since nothing zooms here; MPAndroidChart uses it as the smallest x
        // range that zooming in can reach.
        mMaxVisibleRange = maxXRange;
    }

    /** Puts xValue at the left edge, as far as the axis range allows. */
    public void moveViewToX(float xValue) {
        mLowestVisibleX = clampLowest(xValue);
        invalidate();
    }

    public float getHighestVisibleX() {
        return lowestVisibleX() + visibleRange();
    }

    private float visibleRange() {
        float full = mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum();
        if (Float.isNaN(mMaxVisibleRange) || mMaxVisibleRange >= full) {
            return full;
        }
        return mMaxVisibleRange;
    }

    private float clampLowest(float x) {
        float min = mXAxis.getAxisMinimum();
        float maxLowest = mXAxis.getAxisMaximum() - visibleRange();
        return Math.max(min, Math.min(x, maxLowest));
    }

    private float lowestVisibleX() {
        return clampLowest(Float.isNaN(mLowestVisibleX) ? mXAxis.getAxisMinimum() : mLowestVisibleX);
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** The plot area in pixels: the view less its padding, a small margin and the x label row. */
    private RectF contentRect() {
        float margin = dp(8f);
        float labels = mXAxis.isEnabled() ? mLabelPaint.getTextSize() + margin : 0f;
        return new RectF(getPaddingLeft() + margin, getPaddingTop() + margin,
                getWidth() - getPaddingRight() - margin, getHeight() - getPaddingBottom() - margin - labels);
    }

    private float xToPixel(float x, RectF c) {
        float range = visibleRange();
        if (range <= 0f) {
            return c.centerX();
        }
        return c.left + (x - lowestVisibleX()) / range * c.width();
    }

    private float yToPixel(float y, RectF c) {
        float min = mAxisLeft.getAxisMinimum();
        float range = mAxisLeft.getAxisMaximum() - min;
        if (range <= 0f) {
            return c.centerY();
        }
        return c.bottom - (y - min) / range * c.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF c = contentRect();
        if (mData == null || c.width() <= 0f || c.height() <= 0f) {
            return;
        }
        int saved = canvas.save();
        canvas.clipRect(c);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            List<Entry> values = set.getValues();
            Path path = new Path();
            for (int j = 0; j < values.size(); j++) {
                Entry e = values.get(j);
                float px = xToPixel(e.getX(), c);
                float py = yToPixel(e.getY(), c);
                if (j == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
            mLinePaint.setColor(set.getColor());
            canvas.drawPath(path, mLinePaint);
            mLinePaint.setStyle(Paint.Style.FILL);
            mLinePaint.setColor(set.getCircleColor());
            for (Entry e : values) {
                canvas.drawCircle(xToPixel(e.getX(), c), yToPixel(e.getY(), c), dp(set.getCircleRadius()), mLinePaint);
            }
        }
        canvas.restoreToCount(saved);

        if (mXAxis.isEnabled()) {
            drawXLabels(canvas, c);
        }

        if (mDrawMarkers && mMarker != null && mHighlighted != null) {
            float x = mHighlighted.getX();
            if (x >= lowestVisibleX() && x <= getHighestVisibleX()) {
                mMarker.refreshContent(mHighlighted, new Highlight(x, mHighlighted.getY()));
                mMarker.draw(canvas, xToPixel(x, c), yToPixel(mHighlighted.getY(), c));
            }
        }
    }

    /** Spreads the axis's label count evenly from the lowest to the highest visible x. */
    private void drawXLabels(Canvas canvas, RectF c) {
        int count = mXAxis.getLabelCount();
        float lowest = lowestVisibleX();
        float range = visibleRange();
        IAxisValueFormatter formatter = mXAxis.getValueFormatter();
        mLabelPaint.setColor(mXAxis.getTextColor());
        float baseline = c.bottom + dp(8f) + mLabelPaint.getTextSize();
        for (int i = 0; i < count; i++) {
            float x = count > 1 ? lowest + range * i / (count - 1) : lowest;
            String label = formatter != null ? formatter.getFormattedValue(x, mXAxis) : String.valueOf(x);
            canvas.drawText(label, xToPixel(x, c), baseline, mLabelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mMoved = false;
                mDragging = false;
                if (mGestureListener != null) {
                    mGestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mMoved && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                    mMoved = true;
                    mDragging = mDragEnabled;
                    if (mDragging && getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    float dX = event.getX() - mLastX;
                    float dY = event.getY() - mLastY;
                    RectF c = contentRect();
                    if (c.width() > 0f) {
                        mLowestVisibleX = clampLowest(lowestVisibleX() - dX / c.width() * visibleRange());
                        invalidate();
                    }
                    if (mGestureListener != null) {
                        mGestureListener.onChartTranslate(event, dX, dY);
                    }
                }
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ChartTouchListener.ChartGesture gesture = ChartTouchListener.ChartGesture.NONE;
                if (mDragging) {
                    gesture = ChartTouchListener.ChartGesture.DRAG;
                } else if (!mMoved && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    gesture = ChartTouchListener.ChartGesture.SINGLE_TAP;
                    highlightNearest(event.getX());
                    if (mGestureListener != null) {
                        mGestureListener.onChartSingleTapped(event);
                    }
                }
                if (mGestureListener != null) {
                    mGestureListener.onChartGestureEnd(event, gesture);
                }
                mDragging = false;
                return true;
            default:
                return true;
        }
    }

    /** Highlights the entry nearest in x to the tapped pixel, among sets with highlight enabled. */
    private void highlightNearest(float touchX) {
        RectF c = contentRect();
        Entry nearest = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            if (!set.isHighlightEnabled()) {
                continue;
            }
            for (Entry e : set.getValues()) {
                float distance = Math.abs(xToPixel(e.getX(), c) - touchX);
                if (distance < best) {
                    best = distance;
                    nearest = e;
                }
            }
        }
        mHighlighted = nearest;
        invalidate();
    }
}
