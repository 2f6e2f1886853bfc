// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Legend (not the real library): only keeps its settings; the
 * stand-in charts draw no legend (the app turns it off everywhere).
 */
public class Legend extends ComponentBase {
}
