// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Stand-in for MPAndroidChart's ViewPortHandler (not the real library): holds the rectangle a
 * stand-in chart draws its data into; charts pass it to value formatters.
 */
public class ViewPortHandler {

    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
