// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's base of bar and line charts (not the real library): maps data
 * values linearly into the content rectangle and draws the x axis and the left/right y axes
 * (ticks from label count and granularity, labels through the axis value formatter, grid lines,
 * axis lines, zero line), the grid background and borders.
 */
public abstract class BarLineChartBase<T> extends Chart<T> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawGridBackground = true;
    private boolean drawBorders;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Value ranges of the drawing area, set at the start of each drawChart. */
    protected float xMin, xMax, yMin, yMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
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

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    /** All entries of all data sets. */
    protected abstract List<? extends Entry> allEntries();

    /** Extra room on each side of the x range, in x units (half a bar for bar charts). */
    protected abstract float xPadding();

    protected abstract void drawData(Canvas canvas);

    protected float px(float x) {
        RectF content = viewPortHandler.getContentRect();
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    protected float py(float y) {
        RectF content = viewPortHandler.getContentRect();
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        List<? extends Entry> entries = allEntries();
        if (entries.isEmpty()) {
            return;
        }
        float dataMinX = entries.get(0).getX();
        float dataMaxX = dataMinX;
        float dataMinY = entries.get(0).getY();
        float dataMaxY = dataMinY;
        for (Entry e : entries) {
            dataMinX = Math.min(dataMinX, e.getX());
            dataMaxX = Math.max(dataMaxX, e.getX());
            dataMinY = Math.min(dataMinY, e.getY());
            dataMaxY = Math.max(dataMaxY, e.getY());
        }
        xMin = dataMinX - xPadding();
        xMax = Math.max(dataMaxX + xPadding(), xMin + 1);
        yMin = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : Math.min(0f, dataMinY);
        yMax = Math.max(dataMaxY, yMin + 1);

        RectF content = viewPortHandler.getContentRect();
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            content.left += dp(axisLeft.getTextSize() * 3);
        }
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) {
            content.right -= dp(axisRight.getTextSize() * 3);
        }
        float xLabelRoom = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() ? dp(xAxis.getTextSize() * 1.8f) : 0;
        if (xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            content.bottom -= xLabelRoom;
            content.top += dp(12);
        } else {
            content.top += Math.max(xLabelRoom, dp(12));
        }
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(dp(1));
        drawYAxis(canvas, axisLeft, content.left, Paint.Align.RIGHT, -dp(4));
        drawYAxis(canvas, axisRight, content.right, Paint.Align.LEFT, dp(4));
        drawXAxis(canvas, dataMinX, dataMaxX);
        drawData(canvas);
        if (drawBorders) {
            linePaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(content, linePaint);
        }
    }

    /**
     * Tick values from..to: label count steps, at least the granularity (rounded up to a
     * multiple of it when granularity is on), starting at the first multiple of the step.
     */
    private List<Float> ticks(AxisBase axis, float from, float to) {
        float step = (to - from) / Math.max(axis.getLabelCount(), 1);
        if (axis.isGranularityEnabled() && axis.getGranularity() > 0) {
            step = (float) Math.ceil(step / axis.getGranularity()) * axis.getGranularity();
            step = Math.max(step, axis.getGranularity());
        }
        if (step <= 0) {
            step = 1;
        }
        List<Float> values = new ArrayList<>();
        float first = (float) Math.ceil(from / step) * step;
        for (int i = 0; first + i * step <= to + step / 1000; i++) {
            values.add(first + i * step);
        }
        return values;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, Paint.Align align, float textOffset) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(axis.getTextColor());
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setTextAlign(align);
        for (float value : ticks(axis, yMin, yMax)) {
            float y = py(value);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                canvas.drawText(axis.getValueFormatter().getFormattedValue(value, axis),
                        x + textOffset, y + paint.getTextSize() / 3, paint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            canvas.drawLine(x, content.top, x, content.bottom, linePaint);
        }
        if (axis.isDrawZeroLineEnabled() && yMin <= 0 && yMax >= 0) {
            canvas.drawLine(content.left, py(0), content.right, py(0), linePaint);
        }
    }

    /**
     * Labels go only at tick values inside the data's own x range, so a formatter that indexes
     * a label array by x is never asked for a value outside it.
     */
    private void drawXAxis(Canvas canvas, float from, float to) {
        if (!xAxis.isEnabled()) {
            return;
        }
        RectF content = viewPortHandler.getContentRect();
        boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(xAxis.getTextColor());
        paint.setTextSize(dp(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        float labelY = bottom ? content.bottom + paint.getTextSize() * 1.3f : content.top - paint.getTextSize() * 0.5f;
        for (float value : ticks(xAxis, from, to)) {
            float x = px(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, content.top, x, content.bottom, linePaint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(value, xAxis), x, labelY, paint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            float y = bottom ? content.bottom : content.top;
            canvas.drawLine(content.left, y, content.right, y, linePaint);
        }
    }
}
