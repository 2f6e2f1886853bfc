// Stand-in for the chart library (not the real one), written from the app's calls.
package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's PieData (not the real library): the one data set of a pie chart.
 */
public class PieData {

    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
