// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's BarEntry (not the real library): one bar, at x with height y.
 */
public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
