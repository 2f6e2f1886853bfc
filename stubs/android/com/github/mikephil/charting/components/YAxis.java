// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (not the real library): a value axis that can also draw a
 * line at zero.
 */
public class YAxis extends AxisBase {

    private boolean drawZeroLine;

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }
}
