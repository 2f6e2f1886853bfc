// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's data Entry (not the real library): one (x, y) point.
 */
public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
