// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's PieChart (not the real library): draws the slices clockwise from
 * the top in the set's colours, the hole (radius in percent of the pie radius) in the hole
 * colour, the slice values through the set's value formatter, and the centre text.
 */
public class PieChart extends Chart<PieData> {

    private CharSequence centerText = "";
    /**
     * Starts at 0, so centre text is invisible until set; the real chart defaults to 12 dp.
     */
    private float centerTextSize;
    private int centerTextColor = Color.BLACK;
    private int holeColor = Color.WHITE;
    /**
     * Starts at 0, so no hole is drawn by default; the real chart's hole defaults to 50 percent.
     */
    private float holeRadius;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    /**
     * Size in dp.
     */
    public void setCenterTextSize(float size) {
        centerTextSize = size;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        invalidate();
    }

    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    /**
     * Hole radius in percent of the pie radius.
     */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
        invalidate();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        RectF content = viewPortHandler.getContentRect();
        float radius = Math.min(content.width(), content.height()) / 2 - dp(4);
        if (radius <= 0) {
            return;
        }
        float cx = content.centerX();
        float cy = content.centerY();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float sum = 0;
        for (PieEntry e : entries) {
            sum += e.getValue();
        }
        float hole = radius * holeRadius / 100f;

        paint.setStyle(Paint.Style.FILL);
        if (sum > 0) {
            float angle = -90f;
            for (int i = 0; i < entries.size(); i++) {
                float sweep = entries.get(i).getValue() / sum * 360f;
                paint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle, sweep, true, paint);
                angle += sweep;
            }
        }
        if (hole > 0) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, hole, paint);
        }
        // Entry labels, shown by default in the real chart, are never drawn here.
        if (sum > 0 && set.isDrawValuesEnabled()) {
            paint.setColor(set.getValueTextColor());
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            float textRadius = (radius + hole) / 2;
            float angle = -90f;
            for (int i = 0; i < entries.size(); i++) {
                PieEntry e = entries.get(i);
                float sweep = e.getValue() / sum * 360f;
                double middle = Math.toRadians(angle + sweep / 2);
                canvas.drawText(set.getValueFormatter().getFormattedValue(e.getValue(), e, 0, viewPortHandler),
                        cx + (float) Math.cos(middle) * textRadius,
                        cy + (float) Math.sin(middle) * textRadius + paint.getTextSize() / 3, paint);
                angle += sweep;
            }
        }
        if (centerText.length() > 0) {
            paint.setColor(centerTextColor);
            paint.setTextSize(dp(centerTextSize));
            paint.setTextAlign(Paint.Align.CENTER);
            // Drawn on one line; the real chart wraps the centre text over several lines.
            canvas.drawText(centerText.toString(), cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
