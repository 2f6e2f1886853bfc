// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's PieEntry (not the real library): one slice value (kept as y).
 */
public class PieEntry extends Entry {

    public PieEntry(float value) {
        super(0f, value);
    }

    public float getValue() {
        return getY();
    }
}
