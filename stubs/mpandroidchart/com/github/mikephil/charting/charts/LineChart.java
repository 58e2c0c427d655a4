/*
 * Stand-in for com.github.mikephil.charting.charts.LineChart (MPAndroidChart), a chart renderer that the registry
 * does not serve: only the members the app calls. It keeps the data and the settings, and draws simply: the
 * no-data text, or each series as a plain line over the axes' range (values, icons, labels and touch gestures are
 * not drawn or handled).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private LineData data;
    private String noDataText = "No chart data available.";
    private boolean doubleTapToZoomEnabled = true;
    private boolean pinchZoom;
    private boolean dragYEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private float extraBottomOffset;
    private float extraRightOffset;
    private float extraLeftOffset;
    private float visibleXRangeMaximum;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return doubleTapToZoomEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDragYEnabled(boolean enabled) {
        this.dragYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    public float getExtraBottomOffset() {
        return extraBottomOffset;
    }

    public void setExtraBottomOffset(float offset) {
        this.extraBottomOffset = offset;
    }

    public float getExtraRightOffset() {
        return extraRightOffset;
    }

    public void setExtraRightOffset(float offset) {
        this.extraRightOffset = offset;
    }

    public float getExtraLeftOffset() {
        return extraLeftOffset;
    }

    public void setExtraLeftOffset(float offset) {
        this.extraLeftOffset = offset;
    }

    /** The widest x range shown at once; the chart shows it from the x axis's minimum. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        // The minimum range is ignored here, whereas the library also uses it to bound how far the
        // chart can be zoomed in.
        this.visibleXRangeMaximum = maxXRange;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float[] x = range(xAxis, true);
        if (visibleXRangeMaximum > 0) x[1] = Math.min(x[1], x[0] + visibleXRangeMaximum);
        float[] y = range(axisLeft, false);
        float left = extraLeftOffset, right = getWidth() - extraRightOffset, bottom = getHeight() - extraBottomOffset;
        paint.setStyle(Paint.Style.STROKE);
        // Every set is scaled by the left axis's range, even one whose axis dependency is RIGHT,
        // whereas the library scales such a set by the right axis's range.
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            Entry previous = null;
            for (Entry e : set.getEntries()) {
                if (previous != null) {
                    canvas.drawLine(left + (previous.getX() - x[0]) / (x[1] - x[0]) * (right - left),
                            bottom - (previous.getY() - y[0]) / (y[1] - y[0]) * bottom,
                            left + (e.getX() - x[0]) / (x[1] - x[0]) * (right - left),
                            bottom - (e.getY() - y[0]) / (y[1] - y[0]) * bottom, paint);
                }
                previous = e;
            }
        }
    }

    /** The axis's minimum and maximum, or the data's where the axis has none. */
    private float[] range(AxisBase axis, boolean ofX) {
        if (axis.getAxisMinimum() < axis.getAxisMaximum()) return new float[]{axis.getAxisMinimum(), axis.getAxisMaximum()};
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                min = Math.min(min, ofX ? e.getX() : e.getY());
                max = Math.max(max, ofX ? e.getX() : e.getY());
            }
        }
        return min < max ? new float[]{min, max} : new float[]{min - 1, min + 1};
    }
}
