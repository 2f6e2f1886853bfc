// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineChart (not the real library): draws each set as a polyline
 * with a dot on every point in the set's colour, and the values through the set's value
 * formatter when drawing values is on.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<? extends Entry> allEntries() {
        List<Entry> all = new ArrayList<>();
        for (LineDataSet set : data.getDataSets()) {
            all.addAll(set.getEntries());
        }
        return all;
    }

    @Override
    protected float xPadding() {
        return 0f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<LineDataSet> sets = data.getDataSets();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(9));
        paint.setStrokeWidth(dp(2));
        for (int s = 0; s < sets.size(); s++) {
            LineDataSet set = sets.get(s);
            List<Entry> entries = set.getEntries();
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                if (i == 0) {
                    path.moveTo(px(entries.get(i).getX()), py(entries.get(i).getY()));
                } else {
                    path.lineTo(px(entries.get(i).getX()), py(entries.get(i).getY()));
                }
            }
            paint.setColor(set.getColor(0));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            for (Entry e : entries) {
                canvas.drawCircle(px(e.getX()), py(e.getY()), dp(3), paint);
            }
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getValueTextColor());
                for (Entry e : entries) {
                    canvas.drawText(set.getValueFormatter().getFormattedValue(e.getY(), e, s, viewPortHandler),
                            px(e.getX()), py(e.getY()) - dp(5), paint);
                }
            }
        }
    }
}
