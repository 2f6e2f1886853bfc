// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's BarChart (not the real library): draws one bar per entry in the
 * set's colours, an optional grey shadow behind each bar, and the values above the bars through
 * the set's value formatter.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawBarShadow;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
        invalidate();
    }

    @Override
    protected List<? extends Entry> allEntries() {
        List<Entry> all = new ArrayList<>();
        for (IBarDataSet set : data.getDataSets()) {
            all.addAll(set.getEntries());
        }
        return all;
    }

    @Override
    protected float xPadding() {
        return 0.5f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        RectF content = viewPortHandler.getContentRect();
        // Bars are a fixed 0.85 x units wide here; the real chart takes the width from its
        // BarData, whose default is also 0.85.
        float halfWidth = 0.425f * (px(1) - px(0));
        float base = py(yMin <= 0 ? 0 : yMin);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(9));
        List<IBarDataSet> sets = data.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            IBarDataSet set = sets.get(s);
            List<BarEntry> entries = set.getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry e = entries.get(i);
                float x = px(e.getX());
                float top = py(e.getY());
                if (drawBarShadow) {
                    // Shadows are a fixed light grey here, not the data set's bar shadow colour as
                    // in the real chart.
                    paint.setColor(Color.LTGRAY);
                    canvas.drawRect(x - halfWidth, content.top, x + halfWidth, content.bottom, paint);
                }
                paint.setColor(set.getColor(i));
                canvas.drawRect(x - halfWidth, Math.min(top, base), x + halfWidth, Math.max(top, base), paint);
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(set.getValueTextColor());
                    canvas.drawText(set.getValueFormatter().getFormattedValue(e.getY(), e, s, viewPortHandler),
                            x, Math.min(top, base) - dp(2), paint);
                }
            }
        }
    }
}
