// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's XAxis (not the real library): an axis whose labels are drawn above
 * or below the chart area.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
